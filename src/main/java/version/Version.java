package version;

import util.check.ParamChecks;

/**
 * Encapsulates a software version number.
 */
public final class Version implements Comparable<Version>
{

	/**
	 * The current version as a {@link Version} instance.
	 */
	public static final Version INSTANCE = new Version();

	/**
	 * Constructs a new {@link Version} instance with the <i>current</i> version number.
	 */
	public Version()
	{
		super();
	}

	/*
	 * ***************** MEMBER VARIABLES ******************
	 */

	/** The <i>major</i> version number. */
	private final int major = 1;

	/** The <i>minor</i> version number. */
	private final int minor = 6;

	/** The <i>patch</i> version number. */
	private final int patch = 21;

	/** The <i>build</i> version number. */
	private final int build = 67093;

	/*
	 * ***************** INTERFACE IMPLEMENTATION ******************
	 */

	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	@SuppressWarnings("all")
	public int hashCode()
	{
		// Only build takes part, which keeps hashCode consistent with equals and compareTo.
		return this.build;
	}

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	@SuppressWarnings("all")
	public boolean equals(final Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		final Version other = (obj instanceof Version) ? (Version) obj : null;
		if (other == null)
		{
			return false;
		}
		// Versions with the same build are equal even if major, minor or patch differ. All fields
		// are constants, so every instance equals INSTANCE.
		if (this.build != other.build)
		{
			return false;
		}
		return true;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Build is left out, so this gives "1.6.21".
		return this.major + "." + this.minor + "." + this.patch;
	}

	/*
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(final Version other)
	{
		// Subtracting the two builds gives the sign of the comparison. Both are fixed non-negative
		// constants, so it can't overflow.
		ParamChecks.checkParameter(other, "other");
		// only the build version is compared
		return this.build - other.build;
	}
}
