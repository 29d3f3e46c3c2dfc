/*
 * Kinds of messaging event, each paired with a fixed integer that `getNumber` returns, starting at
 * 0 for unknown.
 */
package analytics;

import com.google.android.gms.internal.firebase_messaging.zzx;

public enum EventType implements zzx {
    UNKNOWN_EVENT(0),
    MESSAGE_DELIVERED(1),
    MESSAGE_OPEN(2);

    private final int number;

    EventType(int number) {
        this.number = number;
    }

    @Override
    public int getNumber() {
        return number;
    }
}
