/*
 * Connects AboutFragment to its inflated layout: it looks up both text views, casts them and
 * stores them in the fragment's fields, then gives the privacy-policy button a listener that calls
 * back into the fragment. Each description string names the field or method in the error raised
 * when a required view is missing or has the wrong type.
 */
package in.pribelix.mdm.ui.about;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import in.pribelix.mdm.R;

public class AboutFragment_ViewBinding implements Unbinder {
    public AboutFragment_ViewBinding(final AboutFragment target, View source) {
        target.mTextViewVersion =
                Utils.castView(
                        Utils.findRequiredView(
                                source, R.id.textView_about_version, "field 'mTextViewVersion'"),
                        R.id.textView_about_version,
                        "field 'mTextViewVersion'",
                        TextView.class);
        target.mTextViewLastUpdated =
                Utils.castView(
                        Utils.findRequiredView(
                                source,
                                R.id.textView_about_lastUpdated,
                                "field 'mTextViewLastUpdated'"),
                        R.id.textView_about_lastUpdated,
                        "field 'mTextViewLastUpdated'",
                        TextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.button_about_privacyPolicy, "method 'openPrivacyPolicy'");
        // The button itself is not kept in a field; only its listener holds a reference to the
        // fragment.
        view.setOnClickListener(new PrivacyPolicyClickListener(target));
    }

    @Override
    public void unbind() {}
}
