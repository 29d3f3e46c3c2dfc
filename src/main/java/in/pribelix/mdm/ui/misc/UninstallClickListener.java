package in.pribelix.mdm.ui.misc;

import butterknife.internal.DebouncingOnClickListener;

final class UninstallClickListener extends DebouncingOnClickListener {
    final UninstallActivity activity;

    UninstallClickListener(UninstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a() {
        activity.uninstall();
    }
}
