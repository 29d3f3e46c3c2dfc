/*
 * Stores the application catalog in a local SQLite table and keeps an ongoing notification
 * counting the entries that still need installing. importCatalog replaces the whole table with the
 * records of a JSON array, skipping any record that fails to decode, then refreshes the
 * notification. getApplications rebuilds ApplicationEntry objects from the rows, and
 * showInstallNotification counts those whose needsInstall is true to post or cancel notification
 * 42. The context given to the constructor is kept for building entries, notifications and
 * intents.
 */
package app.cosu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import in.pribelix.mdm.R;
import in.pribelix.mdm.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import catalog.ApplicationEntry;

public final class CatalogDbHelper extends SQLiteOpenHelper
{
	private Context context;

  public CatalogDbHelper(Context context)
  {
    // Database file named catalog at schema version 1; onUpgrade runs only once that number is
    // raised.
    super(context, "catalog", null, 1);
		this.context = context;
  }

	/**
	 * Returns the new row id, or -1 when SQLite rejects the insert; the boolean is stored as 1 or
	 * 0, which getApplications reads back by comparing with 1.
	 */
	private long insertApplication(ApplicationEntry application)
  {
    ContentValues values = new ContentValues();
    values.put("name", application.getName());
    values.put("description", application.getDescription());
		values.put("package_name", application.getPackageName());
    values.put("manifest_url", application.getManifestUrl());
    values.put("version", application.getVersion());
    values.put("is_required", application.isRequired());
		return getWritableDatabase().insert("application", null, values);
	}
	
	public final void showInstallNotification()
  {
		// The count comes from re-reading the stored table, so it reflects what was saved rather
		// than what was just decoded.
		ArrayList applications = getApplications();
		int count = 0;
    Iterator iterator = applications.iterator();
    while (iterator.hasNext())
    {
			ApplicationEntry application = (ApplicationEntry)iterator.next();
			if (application.needsInstall())
      {
				count++;
			}
		}
	
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (count > 0)
    {
			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("Redirect", "Application");
			// From Android 12 (S) on every PendingIntent must state its mutability, so
			// FLAG_IMMUTABLE is added there; FLAG_UPDATE_CURRENT refreshes the extras of an
			// existing intent with request code 0.
			int flags = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT |PendingIntent.FLAG_IMMUTABLE;
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
			
			NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "application");
			notification.setSmallIcon(R.drawable.baseline_shop_black_48);
			notification.setContentTitle(context.getText(R.string.app_name));
			// count picks the plural form and is also the format argument of the message.
			notification.setContentText(context.getResources().getQuantityString(R.plurals.catalog_notification_requires_install_message, count, Integer.valueOf(count)));
			notification.setAutoCancel(false);
			notification.setNumber(count);
			notification.setContentIntent(pendingIntent);
      
			Notification notify = notification.build();
			// Set on the built notification so it shows as ongoing and clearing all notifications
			// leaves it in place.
			notify.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		
			// Channels exist from Android 8 (O) on; creating the channel again with the same id
			// does not add a second one, so this runs on every call before notify uses the id
			// application.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
        NotificationChannel channel = new NotificationChannel("application", context.getString(R.string.notification_application_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
      }
			// The fixed id 42 makes each call replace the previous notification and lets the else
			// branch cancel it.
			manager.notify(42, notify);
			
		} else {
			manager.cancel(42);
		}	
	}

	public final long importCatalog(JSONArray applications)
  {
		// All existing rows are deleted first, so the import replaces the catalog rather than
		// merging into it.
		getWritableDatabase().delete("application", null, null);
		long result = 0L;
		for (int i = 0; i < applications.length(); i++)
    {
			try
      {
        JSONObject record = applications.getJSONObject(i);
        String name = record.getString("Name");
        String description = record.getString("Description");
        String packageName = record.getString("PackageName");
        // A missing or JSON-null ManifestURL is stored as NULL and a missing Version as -1; Name,
        // Description, PackageName and Required must be present or the record is logged and
        // skipped.
        String manifestUrl = (!record.has("ManifestURL") || record.isNull("ManifestURL")) ? null : record.getString("ManifestURL");
        int version = record.has("Version") ? record.getInt("Version") : -1;
        boolean required = record.getBoolean("Required");
				// Each insert's returned row id, or -1 for a failed insert, is added to result.
				result += insertApplication(new ApplicationEntry(this.context, name, description, packageName, manifestUrl, version, required));
				Log.v("CatalogDBAdapter", "Application " + name + "(" + packageName + ") has been added to catalog.");
        
			} catch (JSONException ex) {
        
				Log.e("CatalogDBAdapter", "Couldn't decode application from catalog at index " + i);
			}
		}
		
		// Runs once after the loop so the notification count matches the newly imported table.
		showInstallNotification();
		return result;
	}
	
	public final ArrayList<ApplicationEntry> getApplications()
  {
		ArrayList<ApplicationEntry> applications = new ArrayList<ApplicationEntry>();
		// A distinct query over every column except _id, so rows that agree in all six columns
		// come back once.
		Cursor result = getReadableDatabase().query(true, "application",
        new String[] { "name", "description", "package_name", "manifest_url", "version", "is_required" }, null, null, null, null, null, null);

	  if (result.moveToFirst())
    {
      do {
        String name = result.getString(result.getColumnIndexOrThrow("name"));
        String description = result.getString(result.getColumnIndexOrThrow("description"));
        String packageName = result.getString(result.getColumnIndexOrThrow("package_name"));
        String manifestUrl = result.getString(result.getColumnIndexOrThrow("manifest_url"));
        int version = result.getInt(result.getColumnIndexOrThrow("version"));
        boolean required = result.getInt(result.getColumnIndexOrThrow("is_required")) == 1;
        ApplicationEntry applicationEntry = new ApplicationEntry(this.context, name, description, packageName, manifestUrl, version, required);
        applications.add(applicationEntry);
        
		  } while (result.moveToNext());
    }
		
	  if (!result.isClosed())
	  	result.close();
			
		return applications;
	}

	@Override
	public final void onCreate(SQLiteDatabase db)
  {
		// _id is generated by SQLite and not read back by this class; is_required holds 1 or 0.
		db.execSQL("CREATE TABLE IF NOT EXISTS application (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT, package_name TEXT, manifest_url TEXT, version INTEGER, is_required INTEGER);");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
  {
	}
}
