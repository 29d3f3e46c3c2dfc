/*
 * Fills each view field of an ApplicationAdapter$ViewHolder by finding its id in the row view and
 * casting the result to the field's type. The constructor does all the work when ButterKnife.bind
 * creates it. unbind releases nothing, so the holder keeps its view references for as long as it
 * exists.
 */
package in.pribelix.mdm.ui.main.application;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import in.pribelix.mdm.R;

import butterknife.internal.Utils;

public class ApplicationAdapter$ViewHolder_ViewBinding implements Unbinder {
    public ApplicationAdapter$ViewHolder_ViewBinding(
            ApplicationAdapter$ViewHolder holder,
            View source
    ) {
        // findRequiredView throws IllegalStateException if the layout lacks the id, and the error
        // message names the field from the description string. castView throws the same way if the
        // view it finds is not of the expected class.
        holder.mImageViewIcon = Utils.castView(
                Utils.findRequiredView(
                        source,
                        R.id.imageView_application_icon,
                        "field 'mImageViewIcon'"
                ),
                R.id.imageView_application_icon,
                "field 'mImageViewIcon'",
                ImageView.class
        );

        holder.mTextViewName = Utils.castView(
                Utils.findRequiredView(
                        source,
                        R.id.textView_application_name,
                        "field 'mTextViewName'"
                ),
                R.id.textView_application_name,
                "field 'mTextViewName'",
                TextView.class
        );

        holder.mTextViewDescription = Utils.castView(
                Utils.findRequiredView(
                        source,
                        R.id.textView_application_description,
                        "field 'mTextViewDescription'"
                ),
                R.id.textView_application_description,
                "field 'mTextViewDescription'",
                TextView.class
        );

        holder.mTextViewStatus = Utils.castView(
                Utils.findRequiredView(
                        source,
                        R.id.textView_application_status,
                        "field 'mTextViewStatus'"
                ),
                R.id.textView_application_status,
                "field 'mTextViewStatus'",
                TextView.class
        );

        // Both buttons are cast to Button, so the layout must use Button or a subclass for these
        // two ids.
        holder.mButtonInstall = Utils.castView(
                Utils.findRequiredView(
                        source,
                        R.id.button_application_install,
                        "field 'mButtonInstall'"
                ),
                R.id.button_application_install,
                "field 'mButtonInstall'",
                Button.class
        );

        holder.mButtonOpen = Utils.castView(
                Utils.findRequiredView(
                        source,
                        R.id.button_application_open,
                        "field 'mButtonOpen'"
                ),
                R.id.button_application_open,
                "field 'mButtonOpen'",
                Button.class
        );
    }

    @Override
    public void unbind() {
        // Nothing to release
    }
}
