package enrollment;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import in.pribelix.mdm.ui.signin.SigninAuthenticationFragment;

/**
 * Result of the "activate device admin" screen started by the sign-in screen. When the user
 * activates the admin, the enrollment goes on as if Next had been tapped again.
 */
public final class AdminResultHandler implements ActivityResultCallback<ActivityResult> {
    private final SigninAuthenticationFragment fragment;

    public AdminResultHandler(SigninAuthenticationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            fragment.next();
        }
    }
}
