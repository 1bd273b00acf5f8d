/*
 * Drives the app from launch to a paired home screen under Robolectric and saves a PNG of each
 * step. It starts a Core server with one pairing token and a newer latest version, then launches
 * the manifest's launcher activity. It then follows the onboarding it starts, grants permissions,
 * pairs, queues one message, and resumes home until the server has a heartbeat and home shows
 * Online with 1 / 500 for today. screen renders each activity's decor view at the w360dp-h760dp
 * size set by @Config.
 */
package net.caldator.phonesender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import corestub.CoreServer;

import net.caldator.phonesender.activity.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): Android's launch of the app under Robolectric. It runs the Core stand-in on
 * loopback, launches the manifest's launcher activity, agrees to onboarding, grants the asked
 * permissions, pairs with the stand-in's token (which has one message queued) and writes each
 * screen to target/screens/.
 * Not a test: run it with mvn -B test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Text after '=' in the token argument becomes the workspace name. --latest makes the
        // server report a newer version than the app.
        CoreServer core = TestSupport.core("--token", "DEMO-TOKEN=Demo workspace", "--latest", "1.0.2.500");
        System.out.println("Core stand-in: " + core.getBaseUrl() + ", pairing token DEMO-TOKEN");

        // The class is taken from the package manager's launch intent, so this follows whichever
        // activity the manifest marks as launcher.
        Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        ActivityController<? extends Activity> home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        TestSupport.waitFor("version check", () -> true);
        screen(home.get(), "1-home-first-launch");

        // Robolectric only records activities a screen starts. The recorded onboarding intent is
        // replayed here to build the real screen.
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        screen(onboarding, "2-onboarding");
        onboarding.findViewById(R.id.agreeButton).performClick();
        TestSupport.grantSendAndPhone();
        // Pausing and resuming reruns home's resume work, where home also starts SMSservice, so it
        // picks up the new permissions.
        home.pause().resume();
        screen(home.get(), "3-home-unpaired");

        TestSupport.pair("DEMO-TOKEN", "01012345678");
        // Queued after pairing and before the resume that starts the service, so a pull can send
        // it, which is what makes today's count read 1.
        core.queue("01099998888", "Hello from the Core stand-in", "");
        home.pause().resume();
        // Waits until the first sender entry has last_heartbeat. Home then resumes again so its
        // status comes after the heartbeat.
        TestSupport.waitFor("heartbeat", () -> TestSupport.state(core).optJSONArray("senders")
                .optJSONObject(0).has("last_heartbeat"));
        home.pause().resume();
        TestSupport.waitFor("status", () -> "Online".contentEquals(
                ((android.widget.TextView) home.get().findViewById(R.id.statusPill)).getText())
                && "1 / 500".contentEquals(((android.widget.TextView) home.get().findViewById(R.id.valToday)).getText()));
        System.out.println("Core recorded: " + core.state());
        screen(home.get(), "4-home-paired");
        core.stop();
    }

    private static void screen(Activity activity, String name) throws Exception {
        TestSupport.waitFor("layout", () -> true);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size, so the PNG follows the configured
        // screen qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        // Creates target/screens, relative to the test's working directory, before the first file
        // is written.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screen written: " + out.getAbsolutePath());
    }
}
