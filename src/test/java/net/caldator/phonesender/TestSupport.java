package net.caldator.phonesender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import corestub.CoreServer;

import net.caldator.phonesender.helper.CoreApi;
import net.caldator.phonesender.helper.CoreSession;

import org.json.JSONObject;

import java.util.function.BooleanSupplier;

/** What the tests share: the Core stand-in, permissions and waiting for the app's threads. */
public final class TestSupport {

    private TestSupport() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** A started activity of that class or with that action, passing over other starts. */
    public static android.content.Intent started(Object classOrAction) {
        String name = classOrAction instanceof Class ? ((Class<?>) classOrAction).getName() : (String) classOrAction;
        android.content.Intent i;
        while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
            if (name.equals(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction())) return i;
        }
        throw new AssertionError(name + " was not started");
    }

    /** This device is a phone with a SIM: Android refuses SMS without a subscription to send on. */
    public static void telephony() {
        org.robolectric.shadows.ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    public static void grantSendAndPhone() {
        grant(android.Manifest.permission.SEND_SMS, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_PHONE_NUMBERS);
    }

    public static void onboarded() {
        app().getSharedPreferences("ps", 0).edit().putBoolean("onboarded", true).commit();
    }

    /** Starts the Core stand-in on a free loopback port and points the app at it. */
    public static CoreServer core(String... options) {
        try {
            CoreServer core = new CoreServer(0, options).start();
            new CoreSession(app()).setBaseUrl(core.getBaseUrl());
            return core;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Pairs through CoreApi with a token the stand-in holds, and saves the pairing as the app does. */
    public static void pair(String token, String phone) {
        JSONObject[] answer = new JSONObject[1];
        CoreApi.pair(app(), token, phone, (ok, json, err) -> answer[0] = json);
        waitFor("pairing", () -> answer[0] != null);
        new CoreSession(app()).savePairing(answer[0].optString("sender_id"),
                answer[0].optString("sender_secret"), answer[0].optString("phone_number"));
    }

    public static JSONObject state(CoreServer core) {
        try {
            return new JSONObject(core.state());
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
