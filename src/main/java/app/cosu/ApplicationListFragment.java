/*
 * Shows the catalog's applications in a vertical list, swapping in an empty-state text when there
 * are none. The list is reloaded from the catalog database on every resume and on each
 * package-added or package-removed broadcast, with the receiver registered only between onResume
 * and onPause.
 */
package app.cosu;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.pribelix.mdm.R;
import in.pribelix.mdm.ui.main.application.ApplicationAdapter;

import java.util.ArrayList;

public class ApplicationListFragment extends Fragment
{
  private RecyclerView recyclerView;
  private ApplicationAdapter adapter;
	private TextView emptyView;
	/**
	 * Created with the fragment; on each package broadcast it calls refreshList, which needs the
	 * views built in onCreateView.
	 */
	BroadcastReceiver packageChangeReceiver = new PackageChangeReceiver(this);

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
		View root = inflater.inflate(R.layout.fragment_application, container, false);
		emptyView = (TextView) root.findViewById(R.id.textView_application_empty);
    recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView_application);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
    adapter = new ApplicationAdapter();
    recyclerView.setAdapter(adapter);
		return root;
	}
	
	/**
	 * Reads the database synchronously on the calling thread and makes exactly one of the list and
	 * the empty text visible before handing the rows to the adapter.
	 */
	protected final void refreshList()
  {
    ArrayList applications = loadApplications();
    
    if (!applications.isEmpty())
    {
      recyclerView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
    }
    else
    {
      recyclerView.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    }
    
    adapter.setItems(applications);
  }

	/**
	 * Opens a new helper for each load and closes it once the rows are read; protected and not
	 * final, so a subclass can override where the list comes from.
	 */
	protected ArrayList loadApplications()
  {
    CatalogDbHelper dbHelper = new CatalogDbHelper(getContext());
    ArrayList applications = dbHelper.getApplications();
    dbHelper.close();
		return applications;
	}

  @Override
  public final void onPause()
  {
    super.onPause();
    // Pairs with the registration in onResume; unregistering a receiver that is not registered
    // throws.
    getActivity().unregisterReceiver(packageChangeReceiver);
  }
	
	@Override
	public final void onResume()
  {
		super.onResume();
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.intent.action.PACKAGE_ADDED");
    filter.addAction("android.intent.action.PACKAGE_REMOVED");
    // Package broadcasts carry a package: data URI, so without this scheme the filter would match
    // none of them.
    filter.addDataScheme("package");
    getActivity().registerReceiver(packageChangeReceiver, filter);
		refreshList();
	}
}
