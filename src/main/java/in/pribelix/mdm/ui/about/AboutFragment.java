/*
 * Builds the About screen: the layout is inflated and its views bound through ButterKnife, then
 * the version label and the last-update time are filled in. The time is read from the private
 * "application" preferences. A tap on the privacy-policy button opens the policy URL in whichever
 * app can handle it.
 */
package in.pribelix.mdm.ui.about;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import in.pribelix.mdm.R;

import app.util.MiscUtils;

import java.util.Date;

public class AboutFragment extends Fragment {
    @BindView(R.id.textView_about_version)
    TextView mTextViewVersion;
    @BindView(R.id.textView_about_lastUpdated)
    TextView mTextViewLastUpdated;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // Fills the @BindView fields, so it must run before the two setText calls below, which
        // would otherwise hit null fields.
        ButterKnife.bind(this, view);

        mTextViewVersion.setText("3.1.2");

        Context context = requireContext();
        SharedPreferences preferences =
                context.getSharedPreferences(
                        "application", Context.MODE_PRIVATE);
        // With nothing stored, the default 0 is passed on, which as a Date is the Unix epoch.
        long lastUpdated = preferences.getLong("last_updated", 0L);
        String relativeDate = MiscUtils.formatDate(new Date(lastUpdated));
        mTextViewLastUpdated.setText(relativeDate);

        return view;
    }

    @OnClick
    public void openPrivacyPolicy() {
        String url = getString(R.string.about_privacyPolicyUrl);
        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting only when some activity resolves the intent keeps startActivity from throwing
        // ActivityNotFoundException on a device with no app for the URL.
        if (urlIntent.resolveActivity(requireContext().getPackageManager()) != null) {
            startActivity(urlIntent);
        }
    }
}
