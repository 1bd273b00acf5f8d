package net.caldator.phonesender.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.caldator.phonesender.R;

public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        findViewById(R.id.contactButton).setOnClickListener(v -> {
            try {
                // SENDTO with a mailto URI offers only apps that handle email.
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:support@company.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.help_email_subject, getString(R.string.brand_name)));
                // With no such app this throws; the catch makes the tap do nothing instead of
                // crashing.
                startActivity(intent);
            } catch (Exception ignored) {
            }
        });
    }
}
