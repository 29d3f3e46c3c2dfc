package handlers;

import androidx.activity.result.ActivityResultCallback;

import in.pribelix.mdm.ui.signin.SigninZeroTouchFragment;

import java.util.Map;

/**
 * Result of the runtime permission request made by the zero-touch screen. Once every permission
 * asked for is granted, the enrollment attempt that stopped for them is started again.
 */
public final class PermissionsResultCallback implements ActivityResultCallback<Map<String, Boolean>> {
    private final SigninZeroTouchFragment fragment;

    public PermissionsResultCallback(SigninZeroTouchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(Map<String, Boolean> result) {
        if (!result.isEmpty() && !result.containsValue(Boolean.FALSE)) {
            fragment.enroll();
        }
    }
}
