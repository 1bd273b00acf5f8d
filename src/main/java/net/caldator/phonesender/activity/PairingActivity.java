package net.caldator.phonesender.activity;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.caldator.phonesender.R;
import net.caldator.phonesender.helper.CoreApi;
import net.caldator.phonesender.helper.CoreSession;
import net.caldator.phonesender.helper.PermissionState;
import net.caldator.phonesender.helper.PhoneFmt;

/** Pairs this phone with the Core using the pairing token the user types. */
public class PairingActivity extends AppCompatActivity {

    private EditText tokenInput, phoneInput;
    private TextView pairStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing);
        tokenInput = findViewById(R.id.tokenInput);
        phoneInput = findViewById(R.id.phoneInput);
        pairStatus = findViewById(R.id.pairStatus);

        String line = lineNumber();
        if (line.isEmpty()) phoneInput.setHint(R.string.pair_hint_no_autonum);
        else phoneInput.setText(line);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        findViewById(R.id.pairButton).setOnClickListener(v -> pair());
    }

    private String lineNumber() {
        if (!PermissionState.canReadLineNumber(this)) return "";
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            return PhoneFmt.localize(this, tm.getLine1Number());
        } catch (Exception e) {
            return "";
        }
    }

    private void pair() {
        String token = tokenInput.getText().toString().trim();
        if (token.isEmpty()) {
            pairStatus.setText(R.string.pair_status_need_token);
            return;
        }
        final String phone = phoneInput.getText().toString().trim();
        pairStatus.setText(R.string.pair_status_requesting);
        CoreApi.pair(this, token, phone, (ok, json, errMsg) -> {
            if (!ok || json == null || json.optString("sender_secret").isEmpty()) {
                pairStatus.setText(getString(R.string.pair_status_failed, errMsg == null ? "" : errMsg));
                return;
            }
            new CoreSession(this).savePairing(json.optString("sender_id"),
                    json.optString("sender_secret"), json.optString("phone_number", phone));
            Toast.makeText(this, R.string.pair_toast_done, Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
