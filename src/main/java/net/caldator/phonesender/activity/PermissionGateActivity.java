package net.caldator.phonesender.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.caldator.phonesender.R;
import net.caldator.phonesender.app.AppController;
import net.caldator.phonesender.helper.PermissionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Says which permissions sending still lacks and asks for them; closes once all are granted. */
public class PermissionGateActivity extends AppCompatActivity {

    public static boolean hasSendSms(Context context) {
        return PermissionState.granted(context, Manifest.permission.SEND_SMS);
    }

    public static Intent intent(Context context) {
        return new Intent(context, PermissionGateActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_gate);
        findViewById(R.id.gateSkipButton).setOnClickListener(v -> finish());
        findViewById(R.id.gateOpenButton).setOnClickListener(v -> {
            if (PermissionState.worst(this, missing().toArray(new String[0])) == PermissionState.Mode.BLOCKED) {
                PermissionState.openAppSettings(this);
            } else {
                AppController.getInstance().requestSendAndPhone(this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean sms = hasSendSms(this);
        boolean phone = PermissionState.canReadLineNumber(this);
        if (sms && phone) {
            finish();
            return;
        }
        StringBuilder sub = new StringBuilder(getString(R.string.permgate_sub));
        if (!sms) sub.append("\n\n").append(getString(R.string.permgate_step1_title))
                .append('\n').append(getString(R.string.permgate_step1_body));
        if (!phone) sub.append("\n\n").append(getString(R.string.permgate_step2_title))
                .append('\n').append(getString(R.string.permgate_step2_body));
        ((TextView) findViewById(R.id.gateSub)).setText(sub);
    }

    private List<String> missing() {
        List<String> missing = new ArrayList<>();
        if (!hasSendSms(this)) missing.add(Manifest.permission.SEND_SMS);
        if (!PermissionState.canReadLineNumber(this)) missing.addAll(Arrays.asList(PermissionState.phonePermissions()));
        return missing;
    }
}
