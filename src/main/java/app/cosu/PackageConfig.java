package app.cosu;

/**
 * A managed package as SilentInstaller sees it: from the server's list (URL, version, required)
 * or from the device (installed versionCode, no URL).
 */
final class PackageConfig {
    final String packageName;
    final String manifestUrl;
    final int version;
    final boolean required;

    PackageConfig(String packageName, String manifestUrl, int version, boolean required) {
        this.packageName = packageName;
        this.manifestUrl = manifestUrl;
        this.version = version;
        this.required = required;
    }
}
