/*
 * Attaches a click listener to the required uninstall button that forwards taps to
 * UninstallActivity.uninstall; a layout without that id fails when the binding is built.
 */
package in.pribelix.mdm.ui.misc;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import in.pribelix.mdm.R;

public class UninstallActivity_ViewBinding implements Unbinder {
    public UninstallActivity_ViewBinding(UninstallActivity target, View view) {
        Utils.findRequiredView(view, R.id.button_signin_uninstall, "method 'uninstall'").setOnClickListener(
                new UninstallClickListener(target));
    }

    @Override
    public void unbind() {
        // Nothing to release
    }
}
