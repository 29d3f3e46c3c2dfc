package app.logging;

import com.google.android.wearable.compat.WearableActivityController;

/**
 * Empty Wear OS ambient callback.
 */
final class AmbientCallbackHandler extends WearableActivityController.AmbientCallback {
}
