package enrollment;

import androidx.activity.result.ActivityResultCallback;

import in.pribelix.mdm.ui.signin.SigninAuthenticationFragment;

import java.util.Map;

/**
 * Result of the runtime permission request made by the sign-in screen. Once every permission asked
 * for is granted, the enrollment goes on as if Next had been tapped again.
 */
public final class PermissionResultHandler implements ActivityResultCallback<Map<String, Boolean>> {
    private final SigninAuthenticationFragment fragment;

    public PermissionResultHandler(SigninAuthenticationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(Map<String, Boolean> result) {
        // A refusal leaves the screen as it is; the user can tap Next to be asked again.
        if (!result.isEmpty() && !result.containsValue(Boolean.FALSE)) {
            fragment.next();
        }
    }
}
