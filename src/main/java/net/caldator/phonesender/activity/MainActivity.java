package net.caldator.phonesender.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import net.caldator.phonesender.R;
import net.caldator.phonesender.app.AppConfig;
import net.caldator.phonesender.app.AppController;
import net.caldator.phonesender.helper.CoreApi;
import net.caldator.phonesender.helper.CoreSession;
import net.caldator.phonesender.helper.DispatchManager;
import net.caldator.phonesender.helper.LegalUrls;
import net.caldator.phonesender.service.SMSservice;

import org.json.JSONObject;

/**
 * Home screen. It shows pairing and online status and raises banners for permissions, battery
 * optimisation and app updates. While paired, it keeps SMSservice running and refreshes its status
 * from the server.
 */
public class MainActivity extends AppCompatActivity {

    private CoreSession session;
    private TextView statusPill, valPhone, valBattery, valToday;
    private TextView valCarrier, valCarrierLimit;
    private View rowWorkspace;
    private TextView valWorkspace, batteryBanner;
    private View permBanner;
    private View updateBanner;
    private Switch serviceSwitch;
    private Button pairButton;
    private android.content.BroadcastReceiver resultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender_main);

        session = new CoreSession(this);

        statusPill = findViewById(R.id.statusPill);
        valPhone = findViewById(R.id.valPhone);
        valBattery = findViewById(R.id.valBattery);
        valToday = findViewById(R.id.valToday);
        valCarrier = findViewById(R.id.valCarrier);
        valCarrierLimit = findViewById(R.id.valCarrierLimit);
        rowWorkspace = findViewById(R.id.rowWorkspace);
        valWorkspace = findViewById(R.id.valWorkspace);
        batteryBanner = findViewById(R.id.batteryBanner);
        permBanner = findViewById(R.id.permBanner);
        updateBanner = findViewById(R.id.updateBanner);
        serviceSwitch = findViewById(R.id.serviceSwitch);
        pairButton = findViewById(R.id.pairButton);

        // The "ps" prefs file is shared with OnboardingActivity, which sets "onboarded". On the
        // first launch the permission and battery prompts are skipped here, and onboarding
        // requests login permission itself when the user agrees.
        SharedPreferences sp = getSharedPreferences("ps", MODE_PRIVATE);
        if (!sp.getBoolean("onboarded", false)) {
            startActivity(new Intent(this, OnboardingActivity.class));
        } else {
            AppController.getInstance().checkLoginPermission(this);
            requestBatteryExemption();
            // Android 13+ runtime notification permission. We ask once (the flag
            // keeps repeat launches quiet) and only when it is not yet granted.
            requestNotificationPermissionIfNeeded();
        }

        pairButton.setOnClickListener(v -> startActivity(new Intent(this, PairingActivity.class)));
        findViewById(R.id.menuHelp).setOnClickListener(v -> startActivity(new Intent(this, HelpActivity.class)));
        findViewById(R.id.menuSettings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.menuPrivacy).setOnClickListener(v -> openUrl(LegalUrls.privacy(this)));

        serviceSwitch.setOnCheckedChangeListener((btn, isOn) -> {
            Intent svc = new Intent(this, SMSservice.class);
            if (isOn) {
                // From API 26 a background-started service must use startForegroundService, and
                // the service then has to enter the foreground promptly. Older versions use plain
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
                else startService(svc);
            } else {
                stopService(svc);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so send-result broadcasts only trigger a
        // reload while the screen is visible.
        registerResultReceiver();
        // Order matters: refreshStatus sets the "checking" pill, and updatePermissionBanner may
        // then override it with the needs-permission pill.
        refreshStatus();
        updatePermissionBanner();
        updateBatteryBanner();
        checkAppUpdate();
        if (session.isPaired()) {
            // Heartbeat immediately with the current battery level.
            CoreApi.heartbeat(this, session.getSenderSecret(), batteryLevel(this), null);
            // Pull once on open.
            DispatchManager.pullAndSend(this);
            // Keep the foreground service running while paired.
            Intent svc = new Intent(this, SMSservice.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
            else startService(svc);
            // Re-publish the push token so a stale/missing token is always self-healed.
            com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> CoreApi.updatePushToken(this, session.getSenderSecret(), token, null));
            net.caldator.phonesender.helper.EventBackfill.run(this);
            loadStatus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver was never registered, which happens when
        // registration failed and its exception was swallowed.
        if (resultReceiver != null) {
            try { unregisterReceiver(resultReceiver); } catch (Exception ignored) {}
        }
    }

    // Compare the app's installed version to the server's current build; if the
    // phone is behind, show the sticky bottom banner and (when it just became
    // available) a one-time prompt that opens the download page. Fully
    // fail-silent — any error just shows no banner.
    private void checkAppUpdate() {
        CoreApi.checkAppVersion(this, (ok, json, errMsg) -> {
            // Any failure or missing body leaves the banner as it was. UI work is posted with
            // runOnUiThread because the callback is not assumed to run on the main thread.
            if (!ok || json == null) return;
            final boolean available = json.optBoolean("update_available", false);
            final boolean mandatory = json.optBoolean("mandatory", false);
            final String latest = json.optString("latest", "");
            final String url = "https://app-vendor.example/download";
            runOnUiThread(() -> {
                // Banner is non-dismissible while an update is available — it
                // reappears every check. Never prompts once already fetched (unless forced).
                updateUpdateBanner(available, latest, url);
                // The banner is still updated when no update exists, so a stale banner gets
                // hidden.
                if (!available) return;
                // An optional update the user already opened the download for gets no dialog. A
                // mandatory one always does.
                if (!mandatory && net.caldator.phonesender.helper.AppUpdateNotifier.alreadyFetched(this, latest)) return;
                SharedPreferences sp = getSharedPreferences("ps", MODE_PRIVATE);
                // Optional updates: a one-time popup per version. Mandatory: dialog every check.
                if (mandatory || !latest.equals(sp.getString("update_prompted", ""))) {
                    // Written before the dialog is shown, so a failed show still counts as
                    // prompted. Example: stored "2.1" and latest "2.1" means no dialog; latest
                    // "2.2" shows it once.
                    sp.edit().putString("update_prompted", latest).apply();
                    showUpdateDialog(url, latest, mandatory);
                }
            });
        });
    }

    // Adaptive bottom banner shown whenever an update exists: prompts the first
    // time (actionable); after that it's a passive "already fetched" notice dated
    // by the version.
    private void updateUpdateBanner(boolean show, String latest, String url) {
        // Null when the layout has no update banner.
        if (updateBanner == null) return;
        if (!show) { updateBanner.setVisibility(View.GONE); return; }
        boolean fetched = net.caldator.phonesender.helper.AppUpdateNotifier.alreadyFetched(this, latest);
        ((TextView) updateBanner.findViewById(R.id.updateBannerText))
                .setText(getString(fetched ? R.string.update_banner_body_fetched
                        : R.string.update_banner_body, latest));
        ((Button) updateBanner.findViewById(R.id.updateBannerButton))
                .setText(fetched ? R.string.update_banner_action_again
                        : R.string.update_banner_action);
        // Rebound on every call so the click uses the current url and version.
        final View.OnClickListener open = v -> openDownload(url, latest);
        updateBanner.findViewById(R.id.updateBannerButton).setOnClickListener(open);
        // Tapping the body does nothing — only the button opens the download
        // (button handler above).
        updateBanner.setOnClickListener(null);
        // setOnClickListener, even with null, marks the view clickable. setClickable(false) must
        // come after it.
        updateBanner.setClickable(false);
        updateBanner.setVisibility(View.VISIBLE);
    }

    // User explicitly requested the download: record the version so the prompt
    // stops re-firing, open the site, and switch the banner to its passive state.
    private void openDownload(String url, String latest) {
        // Marked before updateUpdateBanner, which reads the fetched flag again to switch to the
        // passive text.
        net.caldator.phonesender.helper.AppUpdateNotifier.markFetched(this, latest);
        openUrl(url);
        updateUpdateBanner(true, latest, url);
    }

    // Android 13+ runtime POST_NOTIFICATIONS prompt. Once asked we set
    // notif_asked so we don't re-prompt on every launch. No-op below 33,
    // when already granted, and once asked.
    private void requestNotificationPermissionIfNeeded() {
        // API 33 is where POST_NOTIFICATIONS became a runtime permission.
        if (Build.VERSION.SDK_INT < 33) return;
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences sp = getSharedPreferences("ps", MODE_PRIVATE);
        if (sp.getBoolean("notif_asked", false)) return;
        // The flag is stored before the request, so even a request that throws is never repeated.
        sp.edit().putBoolean("notif_asked", true).apply();
        try {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 4801);
        } catch (Exception ignored) {}
    }

    /** Themed prompt: OK opens the download page; Cancel just closes (it reappears
     *  next check). A mandatory update has no Cancel, can't be dismissed, and OK
     *  closes the app so the user is forced to install. */
    private void showUpdateDialog(String url, String latest, boolean mandatory) {
        androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(mandatory ? R.string.update_msg_mandatory : R.string.update_msg)
                .setCancelable(!mandatory)
                .setPositiveButton(R.string.update_now, (d, w) -> {
                    if (url != null && !url.isEmpty()) openDownload(url, latest);
                    // The download is opened first, then the activity closes.
                    if (mandatory) finish();
                });
        if (!mandatory) b.setNegativeButton(R.string.update_later, null);
        // show() can fail when the async version check returns after the activity window is gone.
        // That only skips the dialog.
        try { b.show(); } catch (Exception ignored) {}
    }

    private void registerResultReceiver() {
        // Created once and reused on every resume.
        if (resultReceiver == null) {
            resultReceiver = new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (session.isPaired()) loadStatus();
                }
            };
        }
        android.content.IntentFilter filter = new android.content.IntentFilter(AppConfig.ACTION_SEND_RESULT);
        try {
            // On API 33+ the RECEIVER_NOT_EXPORTED flag keeps the receiver from getting broadcasts
            // from other apps. Older versions use the flagless overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(resultReceiver, filter);
            }
        } catch (Exception ignored) {}
    }

    private void loadStatus() {
        CoreApi.getMe(this, session.getSenderSecret(), (ok, json, errMsg) -> {
            if (!ok || json == null) {
                runOnUiThread(() -> {
                    // Network failure — but if permissions are also missing, make
                    // that the loud story; that's the more actionable failure.
                    if (!permissionsOk()) {
                        setPill(R.string.scrmain_status_needs_permission, R.color.ps_danger_bg, R.color.ps_danger);
                    } else {
                        setPill(R.string.scrmain_status_offline, R.color.ps_warn_bg, R.color.ps_warn);
                    }
                });
                return;
            }
            // Read the inbound flag BEFORE the UI block so we can prompt if needed.
            boolean inboundOn = json.optBoolean("inbound_enabled", false);
            // The flag is read on the callback thread; only the permission prompt is posted to the
            // UI thread.
            if (inboundOn) {
                // Prompt for READ_SMS on the UI thread.
                runOnUiThread(() -> AppController.getInstance().requestReadSmsIfNeeded(this));
            }
            runOnUiThread(() -> {
                boolean online = json.optBoolean("online", false);
                // Missing permissions outrank the server's online flag, which can still be true
                // from an earlier heartbeat.
                if (!permissionsOk()) {
                    // Permissions missing — pill shows the action, not the
                    // (potentially-still-true) online heartbeat.
                    setPill(R.string.scrmain_status_needs_permission, R.color.ps_danger_bg, R.color.ps_danger);
                } else {
                    setPill(online ? R.string.scrmain_status_online : R.string.scrmain_status_offline,
                            online ? R.color.ps_ok_bg : R.color.ps_warn_bg,
                            online ? R.color.ps_ok : R.color.ps_warn);
                }
                // Store the owning account name and fill the Workspace row.
                session.setAccountName(json.isNull("account_name") ? "" : json.optString("account_name", ""));
                showWorkspace();
                valPhone.setText(json.optString("phone_number", "-"));
                valBattery.setText(json.isNull("battery") ? "-" : (json.optInt("battery") + "%"));
                JSONObject limit = json.optJSONObject("carrier_limit");
                // The carrier limit's effective_cap takes precedence over daily_quota. Example:
                // sent_today 12 with effective_cap 300 shows "12 / 300".
                int cap = limit != null ? limit.optInt("effective_cap", 0) : json.optInt("daily_quota", 0);
                valToday.setText(json.optInt("sent_today", 0) + " / " + cap);
                String carrier = json.optString("carrier", "");
                valCarrier.setText(carrier.isEmpty() ? getString(R.string.scrmain_carrier_unknown) : carrier);
                if (limit != null) {
                    // Format arguments in order: label, daily cap (default 500), high threshold,
                    // high-days max (default 10), high-days used. The today-high suffix is
                    // appended when set. Without carrier_limit this text keeps its previous value.
                    valCarrierLimit.setText(getString(R.string.scrmain_carrier_limit_fmt,
                            limit.optString("label", ""),
                            limit.optInt("daily_cap", 500),
                            limit.optInt("high_threshold", 0),
                            limit.optInt("high_days_max", 10),
                            limit.optInt("high_days_used", 0))
                            + (limit.optBoolean("today_high", false) ? getString(R.string.scrmain_carrier_limit_today_high) : ""));
                }
            });
        });
    }

    /** Show the Workspace row + value once paired, and hide it when logged out. */
    private void showWorkspace() {
        // When unpaired the row hides whatever account name is stored.
        String name = session.isPaired() ? session.getAccountName() : "";
        if (name == null || name.isEmpty()) {
            rowWorkspace.setVisibility(View.GONE);
        } else {
            valWorkspace.setText(name);
            rowWorkspace.setVisibility(View.VISIBLE);
        }
    }

    private void refreshStatus() {
        boolean paired = session.isPaired();
        // Workspace row is hidden while unpaired.
        showWorkspace();
        pairButton.setText(getString(paired ? R.string.scrmain_pair_reconnect : R.string.scrmain_pair));
        // Disabling the switch does not change its checked state or stop a running service.
        serviceSwitch.setEnabled(paired);
        if (!paired) {
            setPill(R.string.scrmain_status_unpaired, R.color.ps_warn_bg, R.color.ps_warn);
        } else {
            setPill(R.string.scrmain_status_checking, R.color.ps_warn_bg, R.color.ps_warn);
        }
    }

    private void setPill(int textRes, int bgColor, int textColor) {
        statusPill.setText(getString(textRes));
        // The colour arguments are colour resource ids, not colour values.
        statusPill.setBackgroundColor(getResources().getColor(bgColor));
        statusPill.setTextColor(getResources().getColor(textColor));
    }

    private void updatePermissionBanner() {
        // Two gates: SEND_SMS for the actual send path, READ_PHONE_STATE
        // for the number we announce to the server. Show the banner if either
        // is missing.
        boolean sendSms = hasSendSms();
        boolean readPhone = net.caldator.phonesender.helper.PermissionState.canReadLineNumber(this);
        boolean allOk = sendSms && readPhone;
        permBanner.setVisibility(allOk ? View.GONE : View.VISIBLE);
        // The big status pill mirrors permission state too: if perms are
        // missing, "Online" is a lie, so we override here.
        if (!allOk) setPill(R.string.scrmain_status_needs_permission, R.color.ps_danger_bg, R.color.ps_danger);
        if (allOk) return;
        // BLOCKED means "Don't ask again" was picked; the request dialog no
        // longer shows, so the banner's button opens App Info instead. Without
        // SEND_SMS that permission decides; otherwise the phone permissions do.
        boolean sendBlocked = (sendSms
                ? net.caldator.phonesender.helper.PermissionState.worst(this,
                        net.caldator.phonesender.helper.PermissionState.phonePermissions())
                : net.caldator.phonesender.helper.PermissionState.of(this, android.Manifest.permission.SEND_SMS))
                == net.caldator.phonesender.helper.PermissionState.Mode.BLOCKED;
        int bodyRes;
        if (!sendSms && !readPhone) bodyRes = R.string.perm_banner_both;
        else if (!sendSms) bodyRes = sendBlocked ? R.string.perm_banner_body_blocked
                : R.string.perm_banner_body; // SEND_SMS — re-prompt is enough
        else bodyRes = R.string.perm_banner_phone;            // phone-only — no SMS specifics
        // The banner strings are parsed as HTML.
        android.text.Spanned body = android.text.Html.fromHtml(getString(bodyRes));
        ((TextView) permBanner.findViewById(R.id.permBannerText)).setText(body);
        Button btn = permBanner.findViewById(R.id.permBannerButton);
        btn.setText(sendBlocked ? R.string.perm_banner_action_settings : R.string.perm_banner_action);
        // Rebound on each call so the click follows the current blocked state.
        btn.setOnClickListener(v -> {
            if (sendBlocked) {
                net.caldator.phonesender.helper.PermissionState.openAppSettings(this);
            } else {
                AppController.getInstance().requestSendAndPhone(this);
            }
        });
    }

    private boolean hasSendSms() {
        return net.caldator.phonesender.helper.PermissionState.granted(this,
                android.Manifest.permission.SEND_SMS);
    }

    private boolean permissionsOk() {
        return hasSendSms() && net.caldator.phonesender.helper.PermissionState.canReadLineNumber(this);
    }

    /** Show the battery-optimisation warning banner while the app is not
     *  exempt from battery optimisation. Tapping the banner opens the
     *  standard system dialog via {@link #requestBatteryExemption()}. */
    private void updateBatteryBanner() {
        boolean ignoring;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // There is no battery optimisation before API 23.
            ignoring = true; // pre-Doze: no banner needed
        } else {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as exempt, so no banner appears.
            ignoring = pm == null || pm.isIgnoringBatteryOptimizations(getPackageName());
        }
        batteryBanner.setVisibility(ignoring ? View.GONE : View.VISIBLE);
        // The listener is set even while the banner is hidden.
        batteryBanner.setOnClickListener(v -> requestBatteryExemption());
    }

    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        } catch (Exception ignored) {}
    }

    private void requestBatteryExemption() {
        // Show the system's battery-optimization exemption dialog directly.
        try {
            // Same exemption checks as updateBatteryBanner, so the dialog is never shown to an app
            // that is already exempt.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            if (pm.isIgnoringBatteryOptimizations(getPackageName())) return;
            Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The system dialog needs the app's package as a package: URI.
            i.setData(android.net.Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception ignored) {}
    }

    /** Also the level SMSservice's heartbeat reports. */
    public static int batteryLevel(Context context) {
        // Defaults to 100 when the level is unknown.
        int pct = 100;
        try {
            android.os.BatteryManager bm = (android.os.BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            // A negative reading means the capacity is unknown, and 100 is kept.
            int reported = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (reported >= 0) pct = reported;
        } catch (Exception ignored) {}
        return pct;
    }
}
