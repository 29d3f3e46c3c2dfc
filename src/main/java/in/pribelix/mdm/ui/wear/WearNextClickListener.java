package in.pribelix.mdm.ui.wear;

final class WearNextClickListener extends p1.b_2 {
    final WearEnrollDialogFragment fragment;

    WearNextClickListener(WearEnrollDialogFragment wearEnrollDialogFragment) {
        super();
        fragment = wearEnrollDialogFragment;
    }

    @Override
    public final void a() {
        fragment.next();
    }
}
