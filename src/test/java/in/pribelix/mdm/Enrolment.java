package in.pribelix.mdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import javax.net.ssl.HttpsURLConnection;

import app.mdm.MdmPreferences;
import app.privatia.XaasDatabase;
import in.pribelix.mdm.services.FCMService;
import in.pribelix.mdm.ui.signin.SignInActivity;
import in.pribelix.mdm.workers.LibraSyncWorker;
import in.pribelix.mdm.workers.XaasSyncWorker;
import standin.StandInServer;

/** An enrolled start against the stand-in server (test classes using it need ConscryptMode OFF). */
public final class Enrolment {

    private Enrolment() {
    }

    /** Starts the server, enrols by a sign-in link as profile owner and runs the syncs that schedules. */
    public static StandInServer enrol(Application app) throws Exception {
        // The database helper is a static of the process, which Robolectric keeps from test to test.
        new XaasDatabase(app).clearAll();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        StandInServer server = StandInServer.start(0, "key", "code");
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(MDMDeviceAdminReceiver.getComponentName(app));
        Robolectric.buildActivity(SignInActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("mdm://" + server.host() + "?username=key&password=code")).setClass(app, SignInActivity.class)).setup();
        MdmPreferences preferences = new MdmPreferences(app);
        MainLooper.idleUntil(() -> !preferences.getToken().isEmpty());
        runSyncs(app);
        return server;
    }

    /** The device id the MDM side handed out. */
    public static String did(Context context) {
        return context.getSharedPreferences("xaas", Context.MODE_PRIVATE).getString("did", null);
    }

    /** Delivers a push as the push service does (it starts the app's messaging service) and waits until it is handled. */
    public static void push(Intent intent) throws InterruptedException {
        ServiceController<FCMService> service = Robolectric.buildService(FCMService.class,
                intent.setAction("com.google.firebase.MESSAGING_EVENT")).create().startCommand(0, 1);
        MainLooper.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /** Runs the enqueued sync workers, as a device does once it is online. */
    public static void runSyncs(Context context) throws Exception {
        for (Class<?> worker : new Class<?>[] {LibraSyncWorker.class, XaasSyncWorker.class}) {
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag(worker.getName()).get()) {
                if (info.getState() == WorkInfo.State.ENQUEUED) {
                    WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(info.getId());
                }
            }
        }
    }
}
