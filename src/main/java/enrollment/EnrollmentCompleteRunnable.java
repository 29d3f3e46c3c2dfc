package enrollment;

import in.pribelix.mdm.ui.signin.SignInActivity;
import in.pribelix.mdm.ui.signin.SigninAuthenticationFragment;
import in.pribelix.mdm.ui.signin.SigninCompleteFragment;

/**
 * Posted a few seconds after a successful check-in from the sign-in screen: moves the sign-in
 * flow on to the "complete" step.
 */
public final class EnrollmentCompleteRunnable implements Runnable {
    private final SigninAuthenticationFragment fragment;

    public EnrollmentCompleteRunnable(SigninAuthenticationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // If the screen is gone or stopped by now, SignInActivity.onResume shows the complete
        // step once the user is back, since the device is registered.
        if (fragment.isAdded() && !fragment.getParentFragmentManager().isStateSaved()) {
            ((SignInActivity) fragment.requireActivity()).showFragment(new SigninCompleteFragment());
        }
    }
}
