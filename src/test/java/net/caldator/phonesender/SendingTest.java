package net.caldator.phonesender;

import static net.caldator.phonesender.HomeScreenTest.launch;
import static net.caldator.phonesender.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import corestub.CoreServer;

import net.caldator.phonesender.activity.PermissionGateActivity;
import net.caldator.phonesender.helper.CoreSession;
import net.caldator.phonesender.helper.DispatchManager;
import net.caldator.phonesender.helper.EventBackfill;
import net.caldator.phonesender.service.AlarmRecever;
import net.caldator.phonesender.service.RestartService;
import net.caldator.phonesender.service.SMSservice;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Pulling and sending, the nudge, the background service and backfill. */
@RunWith(RobolectricTestRunner.class)
public class SendingTest {

    private CoreServer core;

    @org.junit.Before
    public void phone() {
        // Gives the shadow device default SMS subscription 1 before each test, the subscription
        // lastSms reads.
        TestSupport.telephony();
    }

    @After
    public void stopCore() {
        if (core != null) core.stop();
    }

    private JSONArray results() {
        return TestSupport.state(core).optJSONArray("results");
    }

    private static ShadowSmsManager.TextSmsParams lastSms() {
        // The shadow SmsManager for subscription 1 keeps only the last text sent; it is null when
        // nothing was sent.
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentTextMessageParams();
    }

    @Test
    public void openingHomeSendsTheQueuedMessagesAndReportsThem() throws Exception {
        core = TestSupport.core("--token", "T-1");
        TestSupport.onboarded();
        TestSupport.grantSendAndPhone();
        TestSupport.pair("T-1", "01012345678");
        // queue returns the dispatch id; the third argument is the picture URL, empty here for
        // plain text.
        String first = core.queue("01011112222", "first", "");
        String second = core.queue("01033334444", "second", "");

        Activity home = launch();
        // Results arrive in queue order: index 0 carries the first id and the last SMS is the
        // second message.
        TestSupport.waitFor("two results", () -> results().length() == 2);
        assertEquals(first, results().getJSONObject(0).getString("dispatch_id"));
        assertEquals("sent", results().getJSONObject(1).getString("status"));
        assertEquals("01033334444", lastSms().getDestinationAddress());
        assertEquals("second", lastSms().getText());
        // The session remembers the id of the last dispatch handled.
        assertEquals(second, new CoreSession(home).getLastDispatchId());
        // Home's counter reflects both sends once its refresh lands on the main looper.
        TestSupport.waitFor("sent today", () -> text(home, R.id.valToday).equals("2 / 500"));
    }

    @Test
    public void withoutSendSmsNothingIsSentAndTheNudgeOpensTheGate() {
        core = TestSupport.core("--token", "T-1");
        TestSupport.pair("T-1", "01012345678");
        core.queue("01011112222", "held", "");
        DispatchManager.pullAndSend(TestSupport.app());
        // An always-true condition idles the main looper once and returns.
        TestSupport.waitFor("idle", () -> true);
        assertNull(lastSms());
        assertEquals(1, TestSupport.state(core).optJSONArray("queue").length());

        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        // The nudge's tap intent targets PermissionGateActivity.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(PermissionGateActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void theSwitchStartsTheServiceWhichSendsOnItsIntervalAndComesBackAfterAnAlarm() throws Exception {
        core = TestSupport.core("--token", "T-1");
        TestSupport.onboarded();
        TestSupport.grantSendAndPhone();
        TestSupport.pair("T-1", "01012345678");
        Activity home = launch();
        // Clears earlier starts so the next started service is the one the switch makes.
        shadowOf(TestSupport.app()).clearStartedServices();
        ((android.widget.Switch) home.findViewById(R.id.serviceSwitch)).setChecked(true);
        Intent start = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(SMSservice.class.getName(), start.getComponent().getClassName());

        // Builds the service from the switch's own intent with start id 1.
        ServiceController<SMSservice> service = Robolectric.buildService(SMSservice.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        TestSupport.waitFor("first tick", () -> true);
        core.queue("01055556666", "later", "");
        // Advancing the main looper clock 61 seconds lets the service run its next pull, which
        // picks up the message queued after the first tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TestSupport.waitFor("sent by the service", () -> results().length() == 1);
        assertEquals("later", lastSms().getText());

        // The task is removed and the pairing cleared; after another 61 seconds the service stops
        // itself.
        service.get().onTaskRemoved(null);
        new CoreSession(TestSupport.app()).clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        AlarmManager am = (AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarm's PendingIntent targets AlarmRecever.
        Intent alarm = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmRecever.class.getName(), alarm.getComponent().getClassName());
        // The receiver is run directly with the alarm's intent; it starts RestartService, which in
        // turn starts SMSservice again.
        new AlarmRecever().onReceive(TestSupport.app(), alarm);
        Intent restart = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(RestartService.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildService(RestartService.class, restart).create().startCommand(0, 1);
        assertEquals(SMSservice.class.getName(),
                shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void anImageMessageNeedsThePhonePermissionThenGoesThroughTheLibrary() throws Exception {
        // Only SEND_SMS granted; the phone permissions are missing.
        core = TestSupport.core("--token", "T-1");
        TestSupport.pair("T-1", "01012345678");
        TestSupport.grant(Manifest.permission.SEND_SMS);
        // The picture URL points at port 1 on loopback.
        core.queue("01011112222", "with picture", "http://127.0.0.1:1/none.png");
        DispatchManager.pullAndSend(TestSupport.app());
        // Without the phone permissions the dispatch is reported failed and a notification titled
        // Picture message waiting is shown.
        TestSupport.waitFor("failure report", () -> results().length() == 1);
        assertEquals("failed", results().getJSONObject(0).getString("status"));
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Picture message waiting",
                shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // With all three permissions the same message is queued again and reported sent, its text
        // going out by SMS.
        TestSupport.grantSendAndPhone();
        core.queue("01011112222", "with picture", "http://127.0.0.1:1/none.png");
        DispatchManager.pullAndSend(TestSupport.app());
        TestSupport.waitFor("sent", () -> results().length() == 2);
        assertEquals("sent", results().getJSONObject(1).getString("status"));
        assertEquals("with picture", lastSms().getText());
    }

    /** The phone's SMS inbox: rows of address, body and date, filtered by "date > ?". */
    public static class Inbox extends ContentProvider {
        /**
         * Static, so rows outlive a test; tests clear it before adding. Each row is address, body
         * and date as a Long.
         */
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the caller's projection, but rows are added as stored, so the
            // projection must list address, body and date in that order.
            MatrixCursor c = new MatrixCursor(projection);
            // Only args[0] is used, as a date bound; the selection text is ignored. With args
            // {"1000"} only the 2000 row is returned. A null args or non-numeric first value
            // throws.
            for (Object[] row : ROWS) if ((Long) row[2] > Long.parseLong(args[0])) c.addRow(row);
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Read-only: type, insert, delete and update do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void backfillPostsOnlyNewKeywordMessages() throws Exception {
        core = TestSupport.core("--token", "T-1", "--keyword", "event");
        TestSupport.pair("T-1", "01012345678");
        // READ_SMS lets the backfill query the inbox.
        TestSupport.grant(Manifest.permission.READ_SMS);
        // Registers Inbox under the sms authority so the app's inbox query reaches it.
        Robolectric.setupContentProvider(Inbox.class, "sms");
        Inbox.ROWS.clear();
        Inbox.ROWS.add(new Object[]{"01077778888", "Join the EVENT today", 1000L});
        Inbox.ROWS.add(new Object[]{"01077778888", "see you", 2000L});

        // Both rows are newer than the stored bound; only the one containing EVENT is posted, and
        // the bound becomes the newest date, 2000.
        EventBackfill.run(TestSupport.app());
        TestSupport.waitFor("backfill remembered", () ->
                TestSupport.app().getSharedPreferences("ps", 0).getLong("backfill_since", 0) == 2000L);
        assertEquals("Join the EVENT today",
                TestSupport.state(core).getJSONArray("backfilled").getJSONObject(0).getString("body"));

        // A third matching row newer than the stored bound of 2000.
        Inbox.ROWS.add(new Object[]{"01099990000", "event again", 3000L});
        EventBackfill.run(TestSupport.app());
        TestSupport.waitFor("second backfill", () -> TestSupport.state(core).optJSONArray("backfilled").length() >= 2);
        // Gives any extra post time to arrive, so the exact count of two shows the 1000 row was
        // not posted again.
        Thread.sleep(300);
        JSONArray all = TestSupport.state(core).getJSONArray("backfilled");
        assertEquals(2, all.length());
        assertEquals("event again", all.getJSONObject(1).getString("body"));
        assertTrue(all.getJSONObject(1).getLong("date") == 3000L);
    }
}
