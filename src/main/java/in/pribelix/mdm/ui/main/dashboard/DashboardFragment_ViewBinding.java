/*
 * Finds the four dashboard text views by id in the inflated fragment layout and stores them in the
 * fragment's fields, so refresh can write to them. A missing id fails with IllegalStateException
 * naming the field, and a view that is not a TextView fails the cast. unbind clears nothing.
 */
package in.pribelix.mdm.ui.main.dashboard;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import in.pribelix.mdm.R;

import butterknife.internal.Utils;

public class DashboardFragment_ViewBinding implements Unbinder {
    public DashboardFragment_ViewBinding(DashboardFragment fragment, View view) {
        fragment.mTextViewDevice = Utils.castView(
                Utils.findRequiredView(view, R.id.textView_dashboard_device, "field 'mTextViewDevice'"),
                R.id.textView_dashboard_device, "field 'mTextViewDevice'", TextView.class);

        fragment.mTextViewUnit = Utils.castView(
                Utils.findRequiredView(view, R.id.textView_dashboard_unit, "field 'mTextViewUnit'"),
                R.id.textView_dashboard_unit, "field 'mTextViewUnit'", TextView.class);

        fragment.mTextViewManagementType = Utils.castView(
                Utils.findRequiredView(view, R.id.textView_dashboard_managementType, "field 'mTextViewManagementType'"),
                R.id.textView_dashboard_managementType, "field 'mTextViewManagementType'", TextView.class);

        fragment.mTextViewLastSynced = Utils.castView(
                Utils.findRequiredView(view, R.id.textView_dashboard_lastSynced, "field 'mTextViewLastSynced'"),
                R.id.textView_dashboard_lastSynced, "field 'mTextViewLastSynced'", TextView.class);
    }

    @Override
    public void unbind() {
        // Nothing to release
    }
}
