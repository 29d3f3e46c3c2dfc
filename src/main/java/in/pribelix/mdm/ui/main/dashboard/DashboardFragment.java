/*
 * Shows the device identifier, the managing unit, the management mode and the last sync time,
 * rebuilding all four lines in refresh. refresh runs on every resume. It also runs whenever a sync
 * broadcast arrives while the fragment is resumed, because the receiver is registered in onResume
 * and unregistered in onPause. Each line is a string resource with one format argument, rendered
 * as HTML.
 */
package in.pribelix.mdm.ui.main.dashboard;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.util.DevicePolicyUtils;
import app.util.MiscUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import in.pribelix.mdm.R;

import java.util.Date;

import app.mdm.MdmPreferences;

public class DashboardFragment extends Fragment {

    @BindView(R.id.textView_dashboard_device)
    TextView mTextViewDevice;

    @BindView(R.id.textView_dashboard_unit)
    TextView mTextViewUnit;

    @BindView(R.id.textView_dashboard_managementType)
    TextView mTextViewManagementType;

    @BindView(R.id.textView_dashboard_lastSynced)
    TextView mTextViewLastSynced;

    /**
     * Created once per fragment instance, so the same object is both registered and unregistered;
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private BroadcastReceiver syncReceiver;

    public DashboardFragment() {
        syncReceiver = new DashboardReceiver(this);
    }

    /**
     * Puts parameter into the resource's format string and then parses the result as HTML. API 24
     * and later take a mode flag, while older releases only have the one-argument form.
     */
    private Spanned formatText(int entryResId, String parameter) {
        String text = getString(entryResId, parameter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(
                    text,
                    Html.FROM_HTML_MODE_COMPACT
            );
        } else {
            return Html.fromHtml(text);
        }
    }

    /**
     * Reads the preferences again on each call, so values written by a sync appear after the next
     * broadcast. It writes to the bound views, so it can only run after onCreateView.
     */
    final void refresh() {
        MdmPreferences preferences = new MdmPreferences(getContext());

        mTextViewDevice.setText(
                formatText(
                        R.string.dashboard_device,
                        preferences.getDeviceIdentifier()
                )
        );

        mTextViewUnit.setText(
                formatText(
                        R.string.dashboard_managedBy,
                        preferences.getUnitIdentifier()
                )
        );

        String managementType;

        // Device owner is checked before profile owner, and when neither holds the legacy label is
        // shown.
        if (DevicePolicyUtils.isDeviceOwner(getContext())) {
            managementType = getString(R.string.dashboard_managementType_deviceOwner);
        } else if (DevicePolicyUtils.isProfileOwner(getContext())) {
            managementType = getString(R.string.dashboard_managementType_workProfile);
        } else {
            managementType = getString(R.string.dashboard_managementType_legacy);
        }

        mTextViewManagementType.setText(
                formatText(
                        R.string.dashboard_managementType,
                        managementType
                )
        );

        // The stored value is read as milliseconds since the epoch, so a stored 0 is shown as the
        // epoch itself.
        String lastSynced = MiscUtils.formatDate(new Date(preferences.getLastSynced()));

        mTextViewLastSynced.setText(
                formatText(
                        R.string.dashboard_lastSynced,
                        lastSynced
                )
        );
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstance
    ) {
        View view = inflater.inflate(
                R.layout.fragment_dashboard,
                container,
                false);

        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Undoes the registration made in onResume, which the lifecycle runs before each onPause.
        getContext().unregisterReceiver(syncReceiver);
    }

    @Override
    public final void onResume() {
        super.onResume();

        refresh();

        // The views are refreshed before the receiver is registered. Because the receiver is not
        // exported, broadcasts from other apps do not reach it. onReceive runs on the main thread,
        // which lets refresh update the views directly.
        ContextCompat.registerReceiver(getContext(), syncReceiver, new IntentFilter("in.pribelix.mdm.MDM_SYNC"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
