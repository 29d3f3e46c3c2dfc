/*
 * Binds SigninZeroTouchFragment's layout: it stores both message TextViews and the retry button in
 * the fragment, and attaches a debounced retry handler.
 */
package in.pribelix.mdm.ui.signin;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.internal.Utils;
import butterknife.Unbinder;

import in.pribelix.mdm.R;

public class SigninZeroTouchFragment_ViewBinding implements Unbinder {
    public SigninZeroTouchFragment_ViewBinding(SigninZeroTouchFragment target, View source) {
        View view;
        // Each required view is found and cast to TextView, and a missing ID or wrong type throws
        // during binding.
        target.mEnrollingMessageTextview= Utils.castView( Utils.findRequiredView(source, R.id.enroll_in_progress_textview, "field 'mEnrollingMessageTextview'"), R.id.enroll_in_progress_textview,"field 'mEnrollingMessageTextview'", TextView.class);
        target.mErrorMessageTextView = Utils.castView(Utils.findRequiredView(source, R.id.error_message_textview, "field 'mErrorMessageTextView'"),R.id.error_message_textview,"field 'mErrorMessageTextView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.retry_enroll_button, "field 'mRetryButton' and method 'retryEnrollment'");
        target.mRetryButton = Utils.castView(view, R.id.retry_enroll_button,"field 'mRetryButton'", Button.class);
        // The retry click is sent to retryEnrollment through SigninZeroTouchRetryAction.
        view.setOnClickListener(new SigninZeroTouchRetryAction(target));
    }

    @Override
    public void unbind() {}
}
