/*
 * Forwards a click on the enrollment dialog's QR button to openQRCodeReader; ButterKnife's
 * debouncing filters out rapid repeat clicks.
 */
package in.pribelix.mdm.ui.wear;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class WearQrClickListener extends DebouncingOnClickListener {
    final WearEnrollDialogFragment fragment;

    WearQrClickListener(WearEnrollDialogFragment wearEnrollDialogFragment) {
        super();
        fragment = wearEnrollDialogFragment;
    }

    @Override
    public final void doClick(View v) {
        fragment.openQRCodeReader();
    }
}
