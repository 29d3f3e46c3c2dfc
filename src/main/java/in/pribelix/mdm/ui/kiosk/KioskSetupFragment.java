/*
 * Shows the kiosk setup screen, whose two buttons send the user to system settings. One button
 * opens the usage access settings; the other enables the kiosk home activity and opens the
 * default-home settings.
 */
package in.pribelix.mdm.ui.kiosk;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.OnClick;

import in.pribelix.mdm.R;

import app.util.MiscUtils;

public class KioskSetupFragment extends Fragment {
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kiosk, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @OnClick
    public void grantUsageAccess() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        startActivity(intent);
    }

    @OnClick
    public void enableKioskMode() {
        // The component is enabled first so that the home settings opened next can offer it as a
        // home app.
        MiscUtils.setComponentEnabled(requireContext(), KioskHomeActivity.class, true);
        startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
    }
}
