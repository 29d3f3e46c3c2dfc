/*
 * Attaches the setup screen's two click listeners: the usage-access button calls grantUsageAccess
 * and the enable button calls enableKioskMode on the fragment. Neither button is stored; the local
 * view is reused for both lookups.
 */
package in.pribelix.mdm.ui.kiosk;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import in.pribelix.mdm.R;

public class KioskSetupFragment_ViewBinding implements Unbinder {
    public KioskSetupFragment_ViewBinding(final KioskSetupFragment target, View source) {
        View view;
        view = Utils.findRequiredView(source, R.id.button_kiosk_grantUsageAccess, "method 'grantUsageAccess'");
        view.setOnClickListener(new GrantUsageAccessListener(target));
        view = Utils.findRequiredView(source, R.id.button_kiosk_enable, "method 'enableKioskMode'");
        view.setOnClickListener(new EnableKioskModeListener(target));
    }

    @Override
    public void unbind() {
        // Nothing to release
    }
}
