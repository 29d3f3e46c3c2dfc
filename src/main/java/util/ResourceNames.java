package util;

/**
 * Builds resource and file names by joining a prefix and a name.
 */
public final class ResourceNames {
    private ResourceNames() {
    }

    public static String resourceName(String prefix, String name) {
        return prefix + name;
    }
}
