/*
 * Exercises the Firebase mass-message relay, the FBLoger log calls and the SQLite settings table.
 * mass writes an SMSModel under MASS, keyed by phone then message key. startRelay sets the line
 * number and login state, then creates FirebaseBackgroundService. sms reads the shadow SmsManager
 * to see what was sent. serve starts a loopback HttpServer on a free port for image downloads and
 * log posts, and each test stops it in finally. The relay is expected to send only what is written
 * under this phone's localized number, only with a logged-in user, and only until the service is
 * destroyed.
 */
package net.caldator.phonesender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.caldator.phonesender.app.AppConfig;
import net.caldator.phonesender.app.FBLoger;
import net.caldator.phonesender.helper.SQLiteHandler;
import net.caldator.phonesender.helper.SessionManager;
import net.caldator.phonesender.model.SMSModel;
import net.caldator.phonesender.service.FirebaseBackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The Firebase mass-message relay, FBLoger's logs and the settings table. */
@RunWith(RobolectricTestRunner.class)
public class OlderPartTest {

    /**
     * The relay's sends are read from the shadow for subscription 1.
     */
    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
    }

    private static void mass(String phone, String key, String receiver, String text, String image) {
        SMSModel m = new SMSModel();
        m.receiver = receiver;
        m.contents = text;
        m.imageURL = image;
        // The phone child is the number the relay listens under, and the key tells messages apart.
        FirebaseDatabase.getInstance().getReference().child("MASS").child(phone).child(key).setValue(m);
        TestSupport.waitFor("delivery", () -> true);
    }

    private static ServiceController<FirebaseBackgroundService> startRelay(String line, boolean loggedIn) {
        TestSupport.telephony();
        TestSupport.grantSendAndPhone();
        // null leaves the phone without a line number, the case the no-number test covers.
        shadowOf((TelephonyManager) TestSupport.app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(line);
        SessionManager session = new SessionManager(TestSupport.app());
        session.setAddUser("u1", "member1", "Kim", "Y");
        // The user is stored in both cases. Only the login flag differs, and it decides whether
        // the relay listens.
        session.setLogin(loggedIn);
        // Only create is run, so whatever the relay needs to listen happens in onCreate.
        return Robolectric.buildService(FirebaseBackgroundService.class).create();
    }

    private static HttpServer serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port. A backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    @Test
    public void relaySendsWhatIsAddedUnderThisPhonesNumberOnly() {
        // The line +82 10-1234-5678 localizes to 01012345678, the key the following write uses.
        startRelay("+82 10-1234-5678", true);
        mass("01012345678", "m1", "01077778888", "mass hello", "");
        TestSupport.waitFor("send", () -> sms().getLastSentTextMessageParams() != null);
        assertEquals("01077778888", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("mass hello", sms().getLastSentTextMessageParams().getText());

        sms().clearLastSentTextMessageParams();
        // The write goes under another phone's number, so nothing is sent.
        mass("01099990000", "m2", "01077778888", "not for this phone", "");
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void withoutALoggedInUserNothingListens() {
        startRelay("+82 10-5555-0000", false);
        mass("01055550000", "m1", "01077778888", "ignored", "");
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void aSendWaitingForItsImageLeavesTheMainThreadFree() throws Exception {
        // The latch holds the image response until the test releases it, for at most 10 seconds.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = serve(ex -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        try {
            startRelay("+82 10-2222-0001", true);
            mass("01022220001", "m1", "01077778888", "with image", "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png");
            // This runs on the main thread while the download is still held. So the download does
            // not block it, and no SMS has gone out yet.
            assertNull(sms().getLastSentTextMessageParams());
            // Once released, the server answers 404, and the message is still sent without an
            // image.
            release.countDown();
            TestSupport.waitFor("send", () -> sms().getLastSentTextMessageParams() != null);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutALineNumberTheRelayListensUnderTheNoNumberKey() {
        startRelay(null, true);
        // With no line number, the relay listens under the app's hpnumber_permission_denied
        // string.
        mass(TestSupport.app().getString(R.string.hpnumber_permission_denied), "m1", "01077778888", "no line", "");
        TestSupport.waitFor("send", () -> sms().getLastSentTextMessageParams() != null);
    }

    @Test
    public void aDestroyedRelayStopsListening() throws Exception {
        // The relay is created and destroyed at once, so a later write must not be sent.
        startRelay("+82 10-3333-0001", true).destroy();
        mass("01033330001", "m1", "01077778888", "after destroy", "");
        // The test proves that no send happens, which no condition can wait for, so it uses a
        // fixed pause.
        Thread.sleep(500);
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void anImageWithoutAContentLengthIsSavedWhole() throws Exception {
        byte[] body = "image bytes".getBytes(StandardCharsets.UTF_8);
        HttpServer server = serve(ex -> {
            // A length of 0 sends the body chunked, without a Content-Length, so the download has
            // to read to end of stream.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(body);
            ex.close();
        });
        try {
            File file = new File(TestSupport.app().getCacheDir(), "img");
            // Only get is used, without create: getBitmapFromURL is called directly and needs no
            // service lifecycle.
            Robolectric.buildService(FirebaseBackgroundService.class).get()
                    .getBitmapFromURL("http://127.0.0.1:" + server.getAddress().getPort() + "/a.png", file.getPath());
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void logsReachTheirUrlsWithTheirParameters() throws Exception {
        List<Map<String, String>> posts = new ArrayList<>();
        HttpServer server = serve(ex -> {
            Map<String, String> form = new HashMap<>();
            // Decodes the urlencoded form body into a map and adds the request path, so the two
            // posts can be told apart.
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            form.put("path", ex.getRequestURI().getPath());
            // The handler runs on the server's threads, so the shared list is guarded.
            synchronized (posts) {
                posts.add(form);
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // These static URLs are pointed at the local server and stay that way after the test.
            AppConfig.URL_REQ_MASS_STEP_LOG = base + "/mass";
            AppConfig.URL_REQ_CALLBACK_STEP_LOG = base + "/callback";
            FBLoger.addLog("u1", "7", "01011112222", "2026-12-16 10:00", "sent");
            FBLoger.addCallbackLog("u1", "42");
            TestSupport.waitFor("two posts", () -> { synchronized (posts) { return posts.size() == 2; } });
            // The two posts may arrive in either order, so they are matched by path.
            Map<String, String> mass = posts.get(0).get("path").equals("/mass") ? posts.get(0) : posts.get(1);
            Map<String, String> callback = mass == posts.get(0) ? posts.get(1) : posts.get(0);
            assertEquals("7", mass.get("idx"));
            assertEquals("01011112222", mass.get("custom_phone"));
            assertEquals("sent", mass.get("status"));
            assertEquals("42", callback.get("idx"));
            // addCallbackLog sends a fixed req field beside the idx.
            assertEquals("kt", callback.get("req"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void massLogIsWrittenUnderUidMassPhoneAndSendTime() {
        // The entry is stored at LOG/uid/mass index/phone/send time, under a child named after the
        // step, and holds the log text and the step.
        FBLoger.addMassLog("u1", "7", "01011112222", "20261216100000", "queued", "in the queue");
        Map<String, Object> read = new HashMap<>();
        FirebaseDatabase.getInstance().getReference().child("LOG/u1/7/01011112222/20261216100000")
                .addChildEventListener(new ChildEventListener() {
                    @Override public void onChildAdded(DataSnapshot s, String p) { read.put(s.getKey(), s.getValue(Map.class)); }
                    @Override public void onChildChanged(DataSnapshot s, String p) {}
                    @Override public void onChildRemoved(DataSnapshot s) {}
                    @Override public void onChildMoved(DataSnapshot s, String p) {}
                    @Override public void onCancelled(DatabaseError e) {}
                });
        // The read is asynchronous, so the test polls until the queued child has been delivered.
        TestSupport.waitFor("read back", () -> read.containsKey("queued"));
        Map<?, ?> entry = (Map<?, ?>) read.get("queued");
        assertEquals("in the queue", entry.get("log"));
        assertEquals("queued", entry.get("step"));
    }

    @Test
    public void settingsTableHoldsSixSettingsThatUpdate() {
        SQLiteHandler db = new SQLiteHandler(TestSupport.app());
        // addSettings seeds six settings, all 1.
        db.addSettings();
        Map<String, String> settings = db.getSettings();
        assertEquals(6, settings.size());
        assertTrue(settings.values().stream().allMatch("1"::equals));
        // This send update sets set_send_send to 0 and leaves set_send_receive at 1.
        db.updateSettingSend(2, 0);
        db.updateSettingLimit(300);
        db.updateSettingPush(0);
        settings = db.getSettings();
        assertEquals("0", settings.get("set_send_send"));
        assertEquals("1", settings.get("set_send_receive"));
        assertEquals("300", settings.get("set_limit"));
        assertEquals("0", settings.get("set_push"));
    }
}
