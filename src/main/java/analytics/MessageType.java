/*
 * Message categories, each holding a fixed integer from 0 to 3 that `getNumber` returns, with
 * UNKNOWN at 0.
 */
package analytics;

import com.google.android.gms.internal.firebase_messaging.zzx;

public enum MessageType implements zzx {
    UNKNOWN(0),
    DATA_MESSAGE(1),
    TOPIC(2),
    DISPLAY_NOTIFICATION(3);

    private final int number;

    @Override
    public int getNumber() {
        return number;
    }

    MessageType(int number) {
        this.number = number;
    }
}
