package app.logging;

import com.google.android.gms.measurement.internal.zzfu;

/**
 * Small utilities for string construction and logging through the measurement library.
 */
public final class LogHelper {

    /**
     * capacity only presizes the builder. ("id=", 7) gives "id=7".
     */
    public static String concatMessage(int capacity, String prefix, int value) {
        return (new StringBuilder(capacity)).append(prefix).append(value).toString();
    }

    public static void logMessage(zzfu measurement, String message) {
        measurement.zzau().zzb().zza(message);
    }
}
