package net.caldator.phonesender.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import net.caldator.phonesender.BuildConfig;
import net.caldator.phonesender.R;
import net.caldator.phonesender.helper.CoreApi;
import net.caldator.phonesender.helper.CoreSession;
import net.caldator.phonesender.helper.LegalUrls;
import net.caldator.phonesender.service.SMSservice;

/** Settings: battery exemption, help, legal pages, version and unpairing. */
public class SettingsActivity extends AppCompatActivity {

    private CoreSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        session = new CoreSession(this);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        findViewById(R.id.rowBattery).setOnClickListener(v -> {
            if (batteryExempt()) return;
            open(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        });
        findViewById(R.id.rowHelp).setOnClickListener(v -> startActivity(new Intent(this, HelpActivity.class)));
        findViewById(R.id.rowPrivacy).setOnClickListener(v -> open(new Intent(Intent.ACTION_VIEW, Uri.parse(LegalUrls.privacy(this)))));
        findViewById(R.id.rowTerms).setOnClickListener(v -> open(new Intent(Intent.ACTION_VIEW, Uri.parse(LegalUrls.terms(this)))));
        findViewById(R.id.rowUnpair).setOnClickListener(v -> confirmUnpair());
        ((TextView) findViewById(R.id.versionText)).setText(BuildConfig.VERSION_NAME);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.batteryState))
                .setText(batteryExempt() ? R.string.set_battery_on : R.string.set_battery_off);
    }

    private boolean batteryExempt() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    private void open(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    private void confirmUnpair() {
        if (!session.isPaired()) return;
        String name = session.getAccountName();
        new AlertDialog.Builder(this)
                .setTitle(R.string.set_unpair)
                .setMessage(name.isEmpty() ? getString(R.string.set_unpair_msg)
                        : getString(R.string.set_unpair_msg_named, name))
                .setPositiveButton(R.string.set_unpair_confirm, (d, w) -> unpair())
                .setNegativeButton(R.string.set_cancel, null)
                .show();
    }

    private void unpair() {
        Toast.makeText(this, R.string.set_unpair_working, Toast.LENGTH_SHORT).show();
        CoreApi.unpair(this, session.getSenderSecret(), (ok, json, errMsg) -> {
            if (!ok) {
                Toast.makeText(this, getString(R.string.set_unpair_failed, errMsg == null ? "" : errMsg),
                        Toast.LENGTH_LONG).show();
                return;
            }
            session.clear();
            stopService(new Intent(this, SMSservice.class));
            finish();
        });
    }
}
