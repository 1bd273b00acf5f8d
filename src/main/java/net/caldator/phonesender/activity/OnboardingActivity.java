/*
 * Shows a one-time consent screen: the privacy and terms links open their pages in a viewer, and
 * agreeing stores the "onboarded" flag that MainActivity reads on launch, runs the same
 * login-permission check MainActivity otherwise runs, then closes back to it.
 */
package net.caldator.phonesender.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.caldator.phonesender.R;
import net.caldator.phonesender.app.AppController;
import net.caldator.phonesender.helper.LegalUrls;

public class OnboardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        findViewById(R.id.privacyLink).setOnClickListener(v -> {
            // A failed launch, such as no app to open the link, is swallowed, so the tap just does
            // nothing.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LegalUrls.privacy(this)))); } catch (Exception ignored) {}
        });
        findViewById(R.id.termsLink).setOnClickListener(v -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LegalUrls.terms(this)))); } catch (Exception ignored) {}
        });

        findViewById(R.id.agreeButton).setOnClickListener(v -> {
            // Once this is set, MainActivity stops opening this screen.
            getSharedPreferences("ps", MODE_PRIVATE)
                    .edit()
                    .putBoolean("onboarded", true)
                    .apply();
            AppController.getInstance().checkLoginPermission(this);
            finish();
        });
    }
}
