/*
 * Click handler for a row's install or update button. It keeps the holder and entry captured at
 * bind time and passes the entry's name, package name and download URL to the holder's static
 * install.
 */
package in.pribelix.mdm.ui.main.application;

import android.view.View;

import catalog.ApplicationEntry;

final class InstallClickListener implements View.OnClickListener {
    final ApplicationAdapter$ViewHolder holder;
    final ApplicationEntry item;

    InstallClickListener(ApplicationAdapter$ViewHolder holder, ApplicationEntry item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        ApplicationAdapter$ViewHolder.
                install(
                        holder,
                        item.getName(),
                        item.getPackageName(),
                        item.getDownloadUrl()
                );
    }
}
