/*
 * Stateless singleton extractor that reports the app's target SDK level as text.
 */
package app.lifecycle;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class TargetSdkVersionProvider implements o3.ValueExtractor {

    public static final TargetSdkVersionProvider INSTANCE = new TargetSdkVersionProvider();

    private TargetSdkVersionProvider() {}

    @Override
    public String extract(Object context) {
        // The argument must be a Context; anything else fails with ClassCastException.
        final ApplicationInfo info = ((Context)context).getApplicationInfo();
        // For example, a targetSdkVersion of 33 yields "33", and a missing ApplicationInfo yields
        // an empty string.
        return (info != null) ? String.valueOf(info.targetSdkVersion) : "";

    }
}
