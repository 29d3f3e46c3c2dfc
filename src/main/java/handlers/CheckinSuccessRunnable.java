package handlers;

import android.content.Context;

import in.pribelix.mdm.ui.signin.SignInActivity;
import in.pribelix.mdm.ui.signin.SigninCompleteFragment;
import in.pribelix.mdm.ui.signin.SigninZeroTouchFragment;

/**
 * Posted a few seconds after a successful zero-touch check-in: moves the sign-in flow on to the
 * "complete" step.
 */
public final class CheckinSuccessRunnable implements Runnable {
    private final SigninZeroTouchFragment fragment;

    public CheckinSuccessRunnable(SigninZeroTouchFragment fragment, Context context) {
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
