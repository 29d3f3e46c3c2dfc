package in.pribelix.mdm.ui.kiosk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import callbacks.LaunchListener;

import in.pribelix.mdm.R;

import java.util.ArrayList;

/**
 * Grid adapter over package names; each item is bound by looking the package up in the package
 * manager.
 */
public final class KioskApplicationAdapter extends RecyclerView.Adapter {

  private Context context;
  private PackageManager packageManager;
  /**
   * Holds only String package names; the casts in onBindViewHolder and getPackageAt rely on that.
   */
  private ArrayList packages = new ArrayList();
  private LaunchListener listener;

  /**
   * Constructor for creating the application adapter.
   *
   * @param context Context.
   * @param listener Listener passed on to each view holder.
   */
  public KioskApplicationAdapter(Context context, LaunchListener listener) {
    this.context = context;
    // Fetched once and shared with every view holder.
    this.packageManager = context.getPackageManager();

    this.listener = listener;
  }

  @Override
  public int getItemCount() {
    return packages.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ((KioskHomeApplicationAdapter$ViewHolder) holder).bindApplication((String) packages.get(
          position));
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    View view = LayoutInflater.from(context).inflate(
          R.layout.view_kiosk_application, viewGroup, false);
    return new KioskHomeApplicationAdapter$ViewHolder(view, packageManager, listener);
  }

  /**
   * Get the package name of the application at a given index.
   *
   * @param index Index of the application.
   * @return Package name.
   */
  public String getPackageAt(int index) {
    // Throws IndexOutOfBoundsException for an index outside 0..size-1.
    return (String) packages.get(index);
  }

  /**
   * Update the list of packages.
   *
   * @param packageNames New list of packages.
   */
  public void setPackages(ArrayList packageNames) {
    // Copied into the adapter's own list, so later changes to the caller's list have no effect. A
    // full refresh is signalled because any position may change.
    this.packages.clear();
    this.packages.addAll(packageNames);

    notifyDataSetChanged();
  }
}
