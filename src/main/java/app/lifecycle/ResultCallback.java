/*
 * Single no-argument callback, kept for SDK use along with its method.
 */
package app.lifecycle;

import com.google.android.gms.common.annotation.KeepForSdk;

@KeepForSdk
public interface ResultCallback {
    @KeepForSdk
    void onResult();
}
