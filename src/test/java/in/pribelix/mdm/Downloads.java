package in.pribelix.mdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Plays Android's download provider: fetches what the app enqueued with DownloadManager and serves the file. */
public final class Downloads {

    private Downloads() {
    }

    /**
     * Registers the provider, as the system has it. Its download ids start again at 0 in each test,
     * so the app's list of downloads (a static of the process, which Robolectric keeps from test
     * to test) starts empty too.
     */
    public static void provide() throws ReflectiveOperationException {
        Robolectric.buildContentProvider(Provider.class).create("downloads");
        Field downloader = Class.forName("app.cosu.PackageDownloader").getDeclaredField("instance");
        downloader.setAccessible(true);
        downloader.set(null, null);
    }

    /**
     * Fetches the URL of this download into its destination (a cache file when the app gave none),
     * marks it done and sends DOWNLOAD_COMPLETE.
     */
    public static void finish(Context context, long id) throws IOException {
        DownloadManager.Request request = shadowOf(context.getSystemService(DownloadManager.class)).getRequest(id);
        Uri destination = shadowOf(request).getDestination();
        File file = destination != null ? new File(destination.getPath()) : new File(context.getCacheDir(), "downloads/" + id + ".apk");
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setDestinationUri(Uri.fromFile(file));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves each download's file. */
    public static class Provider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            DownloadManager manager = getContext().getSystemService(DownloadManager.class);
            Uri file = shadowOf(shadowOf(manager).getRequest(ContentUris.parseId(uri))).getDestination();
            return ParcelFileDescriptor.open(new File(file.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
