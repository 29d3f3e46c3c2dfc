/*
 * Forwards a click on the enrollment dialog's Next button to its next method; ButterKnife's
 * debouncing filters out rapid repeat clicks.
 */
package in.pribelix.mdm.ui.wear;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class WearNextClickListener extends DebouncingOnClickListener {
    final WearEnrollDialogFragment fragment;

    WearNextClickListener(WearEnrollDialogFragment wearEnrollDialogFragment) {
        super();
        fragment = wearEnrollDialogFragment;
    }

    @Override
    public final void doClick(View v) {
        fragment.next();
    }
}
