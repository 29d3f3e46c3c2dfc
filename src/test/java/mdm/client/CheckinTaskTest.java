package mdm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import in.pribelix.mdm.MainLooper;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the stand-in server speaks, breaks with Conscrypt first
public class CheckinTaskTest {

    private static CheckinResult checkin(String url) throws InterruptedException {
        CheckinResult[] result = new CheckinResult[1];
        new CheckinTask(RuntimeEnvironment.getApplication(), url, r -> {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            result[0] = r;
        }, new HashMap<String, String>()).execute();
        MainLooper.idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void theResultTellsAcceptedRefusedServerErrorAndNetworkErrorApart() throws Exception {
        StandInServer server = StandInServer.start(0, "key", "code");
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
        String base = "https://" + server.host();
        try {
            CheckinResult accepted = checkin(base + "/enroll/profile?username=key&password=code&PushProtocol=GCM");
            assertEquals(0, accepted.status);
            assertEquals(server.tokens().get(0), accepted.token);
            assertEquals(base + "/mdm", accepted.mdm);
            assertEquals(base + "/checkin", accepted.checkin);

            CheckinResult refused = checkin(base + "/enroll/profile?username=key&password=other");
            assertEquals(2, refused.status);
            assertNull(refused.token);
            assertEquals(1, checkin(base + "/enroll/elsewhere").status);
        } finally {
            server.stop();
        }
        assertEquals(3, checkin(base + "/enroll/profile?username=key&password=code").status);
    }
}
