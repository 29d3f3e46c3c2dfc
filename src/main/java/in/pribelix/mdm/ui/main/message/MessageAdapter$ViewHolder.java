/*
 * Shows one message row with a title, a date and a hidden body. While status is 0 the row uses
 * bold text and a filled mail icon. Tapping the row toggles the body, and the first expansion of a
 * message with status 0 sets status to 1, records that through XaasDatabase and switches the row
 * to normal text and the outline icon. bindMessage must run before any click, since onClick reads
 * the stored message.
 */
package in.pribelix.mdm.ui.main.message;

import app.privatia.XaasDatabase;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.model.MessageRecord;

import in.pribelix.mdm.R;

public class MessageAdapter$ViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
    @BindView(R.id.textView_message_title)
    TextView mTitleTextView;
    @BindView(R.id.textView_message_date)
    TextView mDateTextView;
    @BindView(R.id.textView_message_content)
    TextView mContentTextView;
    @BindView(R.id.imageView_message_status)
    ImageView mStatusImageView;
    @BindView(R.id.view_message_foreground)
    public View viewForeground;
    /**
     * Set by bindMessage; onClick dereferences it, so it must be non-null before the row is
     * tapped.
     */
    private MessageRecord message = null;
    private Context context;


    public MessageAdapter$ViewHolder(View view) {
        super(view);
        context = view.getContext();
        ButterKnife.bind(this, view);
        view.setOnClickListener(this);
    }

    public final void bindMessage(MessageRecord message) {
        this.message = message;
        mTitleTextView.setText(message.title);
        mDateTextView.setText(message.date);
        // A recycled holder may still show another message's expanded body, so each bind collapses
        // the body and clears its text.
        mContentTextView.setVisibility(View.GONE);
        mContentTextView.setText("");
        if (message.status == 0) {
            mStatusImageView.setImageResource(R.drawable.baseline_mail_black_48);
            mTitleTextView.setTypeface(null, Typeface.BOLD);
            mDateTextView.setTypeface(null, Typeface.BOLD);
        } else {
            mStatusImageView.setImageResource(R.drawable.outline_mail_black_48);
            mTitleTextView.setTypeface(null, Typeface.NORMAL);
            mDateTextView.setTypeface(null, Typeface.NORMAL);
        }

    }

    @Override
    public final void onClick(View v) {
        if (this.mContentTextView.getVisibility() == View.GONE) {
            // A message with no body neither expands nor changes its status when tapped.
            if (message.body != null) {
                mContentTextView.setText(message.body);
                mContentTextView.setVisibility(View.VISIBLE);
                if (message.status == 0) {
                    // Updating the in-memory record means a later rebind of this message keeps the
                    // normal styling.
                    message.status = 1;
                    XaasDatabase db = new XaasDatabase(context);
                    db.markMessageRead(message.id);
                    this.mStatusImageView.setImageResource(R.drawable.outline_mail_black_48);
                    this.mTitleTextView.setTypeface(null, Typeface.NORMAL);
                    this.mDateTextView.setTypeface(null, Typeface.NORMAL);

                }
            }
        } else {
            mContentTextView.setVisibility(View.GONE);
        }

    }
}
