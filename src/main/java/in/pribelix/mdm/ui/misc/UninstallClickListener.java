/*
 * Forwards clicks on the uninstall button to UninstallActivity.uninstall; the debouncing base
 * class filters rapid repeat taps before doClick runs.
 */
package in.pribelix.mdm.ui.misc;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class UninstallClickListener extends DebouncingOnClickListener {
    final UninstallActivity activity;

    UninstallClickListener(UninstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void doClick(View v) {
        activity.uninstall();
    }
}
