/*
 * Holds one kiosk tile. Construction binds the icon and label views and makes the whole tile
 * clickable. bindApplication fills them from the PackageManager for a package name. A click
 * reports the tile's current adapter position to the LaunchListener, which maps it back to a
 * package.
 */
package in.pribelix.mdm.ui.kiosk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import callbacks.LaunchListener;

import device.Logger;

import in.pribelix.mdm.R;

class KioskHomeApplicationAdapter$ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    @BindView(R.id.imageView_kioskApplication_icon)
    ImageView mIconImageView;

    @BindView(R.id.textView_kioskApplication_name)
    TextView mNameTextView;

    private LaunchListener host;
    private PackageManager packageManager;

    KioskHomeApplicationAdapter$ViewHolder(View itemView, PackageManager packageManager, LaunchListener host) {
        super(itemView);
        this.packageManager = packageManager;
        this.host = host;
        // Must run before any bindApplication call, which writes to the two bound views.
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Read at click time rather than bind time, so the position reflects any moves since the
        // tile was bound.
        int position = getAdapterPosition();
        host.launchApplication(position);
    }

    void bindApplication(String packageName) {
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            mIconImageView.setImageDrawable(packageManager.getApplicationIcon(applicationInfo));
            mNameTextView.setText(packageManager.getApplicationLabel(applicationInfo));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Package " + packageName + " not found");
        }
    }
}
