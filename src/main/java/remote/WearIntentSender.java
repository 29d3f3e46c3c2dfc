package remote;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;

/**
 * Sends an intent to a watch: the intent, written as an "intent:" URI, goes to the node as a
 * Wearable message on the path {@link #PATH}; the watch starts it.
 */
public final class WearIntentSender {
    public static final String PATH = "/start-activity";
    private static final String TAG = "WearIntentSender";

    private WearIntentSender() {
    }

    public static void send(Context context, Intent intent, final String nodeId) {
        byte[] data = intent.toUri(Intent.URI_INTENT_SCHEME).getBytes(StandardCharsets.UTF_8);
        Wearable.getMessageClient(context).sendMessage(nodeId, PATH, data)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Could not send the intent to " + nodeId, e);
                    }
                });
    }
}
