/*
 * Helpers for background work and files: queueing network-bound sync jobs with WorkManager,
 * creating a uniquely named temp file in the cache directory, memory-mapping content opened
 * through a ContentResolver, and copying a raw resource or stream into a file. The copy path runs
 * copyRawResourceToFile into copyStreamToFile. closeQuietly releases each stream in a finally
 * block, so a failure while closing never replaces the copy's result. It also holds the styleable
 * attribute array for a RecyclerView layout.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import in.pribelix.mdm.R;
import in.pribelix.mdm.workers.LibraSyncWorker;
import in.pribelix.mdm.workers.XaasSyncWorker;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;

public final class ResourceFileUtils {

    /**
     * Positions in this array fix the indices read from the TypedArray obtained with it, so
     * reordering shifts every index.
     */
    public static final int[] recyclerViewAttrs = {
            android.R.attr.orientation, android.R.attr.descendantFocusability,
            R.attr.fastScrollEnabled, R.attr.fastScrollHorizontalThumbDrawable,
            R.attr.fastScrollHorizontalTrackDrawable, R.attr.fastScrollVerticalThumbDrawable,
            R.attr.fastScrollVerticalTrackDrawable, R.attr.layoutManager,
            R.attr.reverseLayout, R.attr.spanCount, R.attr.stackFromEnd};

    // Runs the Libra sync first, followed by the Xaas sync.
    public static void scheduleSyncWorkers() {
        OneTimeWorkRequest.Builder libraBuilder = new OneTimeWorkRequest.Builder(LibraSyncWorker.class);
        Constraints.Builder libraConstraints = new Constraints.Builder();
        libraConstraints.setRequiredNetworkType(NetworkType.CONNECTED);
        OneTimeWorkRequest libraRequest = libraBuilder.setConstraints(libraConstraints.build()).build();
        OneTimeWorkRequest.Builder xaasBuilder = new OneTimeWorkRequest.Builder(XaasSyncWorker.class);
        Constraints.Builder xaasConstraints = new Constraints.Builder();
        xaasConstraints.setRequiredNetworkType(NetworkType.CONNECTED);
        OneTimeWorkRequest xaasRequest = xaasBuilder.setConstraints(xaasConstraints.build()).build();
        // Both requests wait for a connected network. Each call enqueues a fresh unnamed chain, so
        // repeated calls queue repeated runs.
        WorkManager.getInstance().beginWith(libraRequest).then(Collections.singletonList(xaasRequest)).enqueue();
    }

    public static void scheduleXaasSync() {
        OneTimeWorkRequest.Builder xaasBuilder = new OneTimeWorkRequest.Builder(XaasSyncWorker.class);
        Constraints.Builder xaasConstraints = new Constraints.Builder();
        xaasConstraints.setRequiredNetworkType(NetworkType.CONNECTED);
        OneTimeWorkRequest xaasRequest = xaasBuilder.setConstraints(xaasConstraints.build()).build();
        WorkManager.getInstance().beginWith(xaasRequest).enqueue();
    }

    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // Names look like ".font1234-5678-0" for pid 1234 and thread 5678. Suffixes 0 to 99 are
        // tried in turn, and a name that already exists (createNewFile false) or an IOException
        // just moves on to the next. The caller owns the returned file. Null means there is no
        // cache directory or all 100 names failed.
        StringBuilder fileNameBuilder = new StringBuilder(".font");
        fileNameBuilder.append(Process.myPid());
        fileNameBuilder.append("-");
        fileNameBuilder.append(Process.myTid());
        fileNameBuilder.append("-");
        String fileName = fileNameBuilder.toString();
        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, fileName + i);
            try {
                if (!file.createNewFile()) {
                    continue;
                }
                return file;
            } catch (IOException unused) {
            }
        }
        return null;
    }

    public static ByteBuffer mapUriToBuffer(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor fileDescriptor = resolver.openFileDescriptor(uri, "r", null)) {
            if (fileDescriptor == null) {
                return null;
            }
            try (FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
                FileChannel fileChannel = inputStream.getChannel();
                // Maps the whole file read-only, and the buffer stays usable after the stream and
                // descriptor close at the end of the try blocks. A uri that cannot be opened
                // surfaces as an IOException and gives null.
                return fileChannel.map(FileChannel.MapMode.READ_ONLY, 0L, fileChannel.size());
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean copyRawResourceToFile(File file, Resources resources, int resId) {
        InputStream inputStream = null;
        try {
            inputStream = resources.openRawResource(resId);
            // copyStreamToFile never closes its input, so the finally here closes the resource
            // stream.
            return copyStreamToFile(file, inputStream);
        } finally {
            closeQuietly(inputStream);
        }
    }

    public static boolean copyStreamToFile(File file, InputStream inputStream) {
        // Disk writes are allowed on this thread only for the copy. The finally closes the output
        // and then restores the earlier policy, whatever the outcome.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream outputStream = null;
        try {
            // Opened without append, so existing content is replaced. A failure midway leaves a
            // partial file and returns false.
            outputStream = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = inputStream.read(buffer);
                if (read != -1) {
                    outputStream.write(buffer, 0, read);
                } else {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(outputStream);
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }

    /**
     * A null argument is ignored, and an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
