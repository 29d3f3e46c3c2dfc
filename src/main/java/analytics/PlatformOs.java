/*
 * Client platforms, each holding a fixed integer from 0 to 3 that `getNumber` returns, with
 * UNKNOWN_OS at 0.
 */
package analytics;

import com.google.android.gms.internal.firebase_messaging.zzx;

public enum PlatformOs implements zzx {
    UNKNOWN_OS(0),
    ANDROID(1),
    IOS(2),
    WEB(3);

    private final int number;

    @Override
    public int getNumber() {
        return number;
    }

    PlatformOs(int number) {
        this.number = number;
    }
}
