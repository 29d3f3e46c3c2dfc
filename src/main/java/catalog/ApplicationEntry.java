package catalog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * One application of the catalog (table "application" of the "catalog" database). Its state is
 * not stored: it is read from the PackageManager each time, against the catalog's version.
 */
public final class ApplicationEntry {

    /** Ordinals: 0 not installed, 1 update available, 2 installed. */
    public enum State {
        NOT_INSTALLED,
        UPDATE_AVAILABLE,
        INSTALLED
    }

    private final Context context;
    private final String name;
    private final String description;
    private final String packageName;
    private final String manifestUrl;
    private final int version;
    private final boolean required;

    public ApplicationEntry(Context context, String name, String description, String packageName,
                            String manifestUrl, int version, boolean required) {
        this.context = context;
        this.name = name;
        this.description = description;
        this.packageName = packageName;
        this.manifestUrl = manifestUrl;
        this.version = version;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getManifestUrl() {
        return manifestUrl;
    }

    /** The APK address; null means the application is installed from the store. */
    public String getDownloadUrl() {
        return manifestUrl;
    }

    /** The catalog's versionCode, -1 when the catalog gave none. */
    public int getVersion() {
        return version;
    }

    public boolean isRequired() {
        return required;
    }

    /** The status label of a row ("required") is shown for required applications only. */
    public boolean isStatusVisible() {
        return required;
    }

    /** Catalog entries carry no bundled icon: the installed package's icon is shown. */
    public int getIconResource() {
        return 0;
    }

    /** A required application that is missing or older than the catalog's version. */
    public boolean needsInstall() {
        return required && getState() != State.INSTALLED;
    }

    public State getState() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // An installed versionCode below the catalog's is an update; -1 (no version) never is.
            return info.versionCode < version ? State.UPDATE_AVAILABLE : State.INSTALLED;
        } catch (PackageManager.NameNotFoundException e) {
            return State.NOT_INSTALLED;
        }
    }
}
