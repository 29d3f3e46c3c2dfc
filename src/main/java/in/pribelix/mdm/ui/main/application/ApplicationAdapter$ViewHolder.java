/*
 * Holds the views of one catalog row, fills them from an ApplicationEntry in bind, and performs
 * the row's two actions. bind sets the texts and the icon. It chooses between the install and open
 * buttons from the entry's state. It then attaches new click listeners that call the static
 * install and launchApp methods with this holder. Both actions use the context taken from the row
 * view when the holder is created.
 */
package in.pribelix.mdm.ui.main.application;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import util.ResourceNames;

import catalog.ApplicationEntry;

import in.pribelix.mdm.R;

import java.io.File;
import java.util.Objects;

class ApplicationAdapter$ViewHolder extends RecyclerView.ViewHolder {
    /**
     * Taken from the row view once, then used to start activities, reach the package manager and
     * get the download service.
     */
    private Context context;

    @BindView(R.id.imageView_application_icon)
    ImageView mImageViewIcon;

    @BindView(R.id.textView_application_name)
    TextView mTextViewName;

    @BindView(R.id.textView_application_description)
    TextView mTextViewDescription;

    @BindView(R.id.textView_application_status)
    TextView mTextViewStatus;

    @BindView(R.id.button_application_install)
    Button mButtonInstall;

    @BindView(R.id.button_application_open)
    Button mButtonOpen;

    ApplicationAdapter$ViewHolder(View itemView) {
        super(itemView);

        this.context = itemView.getContext();

        // ButterKnife.bind fills the @BindView fields from itemView through the matching
        // _ViewBinding class, so the fields are set before bind can run.
        ButterKnife.bind(this, itemView);
    }

    /**
     * Takes one of two routes: with no URL it hands the package identifier to an activity, and
     * otherwise it downloads the APK itself. A null holder fails at once with
     * NullPointerException, before any intent is built.
     */
    static void install(ApplicationAdapter$ViewHolder holder, String name, String identifier, String url) {
        Objects.requireNonNull(holder);
        if (url == null) {
            // Without a download URL the app is opened in the store, falling back to the web page.
            try {
                holder.context.startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + identifier)
                        )
                );
            } catch (ActivityNotFoundException e) {
                // Reached when no installed app handles the market scheme; this second
                // startActivity is not wrapped in a try, so it throws ActivityNotFoundException if
                // nothing can open a web link either.
                holder.context.startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + identifier)
                        )
                );
            }
        } else {
            Context context = holder.context;
            Uri uri = Uri.parse(url);
            // The file name comes from ResourceNames.resourceName applied to the package
            // identifier and the .apk suffix, and the file is placed in the app's external cache
            // directory.
            String apkName = ResourceNames.resourceName(identifier, ".apk");

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(name);
            // Shows a notification while the download runs; the id returned by enqueue is not
            // kept, so this code does not track the download afterwards.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setDestinationUri(Uri.fromFile(new File(context.getExternalCacheDir(), apkName)));

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
        }
    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
     * activity, and in that case the click does nothing.
     */
    static void launchApp(ApplicationAdapter$ViewHolder holder, String identifier) {
        Intent launchIntent = holder.context.getPackageManager().getLaunchIntentForPackage(identifier);

        if (launchIntent != null) {
            holder.context.startActivity(launchIntent);
        }
    }

    public final void bind(ApplicationEntry application) {
        mTextViewName.setText(application.getName());

        // An empty or null description is hidden with GONE so it takes no space, while the status
        // label below uses INVISIBLE and keeps its space.
        if (!TextUtils.isEmpty(application.getDescription())) {
            mTextViewDescription.setText(application.getDescription());
            mTextViewDescription.setVisibility(View.VISIBLE);
        } else {
            mTextViewDescription.setVisibility(View.GONE);
        }

        if (!application.isStatusVisible()) {
            mTextViewStatus.setVisibility(View.INVISIBLE);
        } else {
            // Rows are recycled, so a hidden label is shown again.
            mTextViewStatus.setVisibility(View.VISIBLE);
        }

        // Listeners are replaced on every bind, so a recycled row acts on the entry it shows now
        // and not on the one it showed before.
        mButtonInstall.setOnClickListener(new InstallClickListener(this, application));
        mButtonOpen.setOnClickListener(new OpenClickListener(this, application));

        // A positive resource id takes priority. Otherwise the icon of the installed package is
        // used. If the package is not installed, NameNotFoundException switches to the generic
        // shop drawable.
        if (application.getIconResource() > 0) {
            mImageViewIcon.setImageResource(application.getIconResource());
        } else {
            try {
                Drawable logo = context.getPackageManager().getApplicationIcon(application.getPackageName());

                mImageViewIcon.setImageDrawable(logo);
            } catch (PackageManager.NameNotFoundException e) {
                mImageViewIcon.setImageResource(R.drawable.baseline_shop_black_48);
            }
        }

        // 0: not installed, 1: update available, 2: installed
        switch (application.getState().ordinal()) {
            case 0:
                mButtonInstall.setVisibility(View.VISIBLE);
                mButtonInstall.setText(R.string.catalog_application_install);
                mButtonOpen.setVisibility(View.GONE);
                break;
            case 1:
                mButtonInstall.setVisibility(View.VISIBLE);
                mButtonInstall.setText(R.string.catalog_application_update);
                mButtonOpen.setVisibility(View.GONE);
                break;
            case 2:
                mButtonInstall.setVisibility(View.GONE);
                mButtonOpen.setVisibility(View.VISIBLE);
                break;
            // Any other ordinal leaves both buttons as the previous bind of this recycled row set
            // them.
            default:
                break;
        }
    }
}
