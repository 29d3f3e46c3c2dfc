package in.pribelix.mdm.ui.signin;

import binding.BoundClickListener;

/**
 * Sends a tap to the device setup fragment's next().
 */
final class SigninDeviceSetupNextAction extends BoundClickListener {
    final SigninDeviceSetupFragment fragment;

    SigninDeviceSetupNextAction(SigninDeviceSetupFragment target) {
        this.fragment = target;
    }

    @Override
    public void doClick() {
        fragment.next();
    }
}
