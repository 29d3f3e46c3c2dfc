package in.pribelix.mdm.ui.wear;

final class WearQrClickListener extends p1.b_2 {
    final WearEnrollDialogFragment fragment;

    WearQrClickListener(WearEnrollDialogFragment wearEnrollDialogFragment) {
        super();
        fragment = wearEnrollDialogFragment;
    }

    @Override
    public final void a() {
        fragment.openQRCodeReader();
    }
}
