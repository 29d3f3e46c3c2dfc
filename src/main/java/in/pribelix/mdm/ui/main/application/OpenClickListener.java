/*
 * Click handler for a row's open button. It keeps the holder and entry captured at bind time and
 * asks the holder to launch the entry's package, whichever view was clicked.
 */
package in.pribelix.mdm.ui.main.application;

import android.view.View;

import catalog.ApplicationEntry;

final class OpenClickListener implements View.OnClickListener {
    final ApplicationAdapter$ViewHolder holder;
    final ApplicationEntry item;

    OpenClickListener(ApplicationAdapter$ViewHolder holder, ApplicationEntry item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        ApplicationAdapter$ViewHolder.launchApp(holder, item.getPackageName());
    }
}
