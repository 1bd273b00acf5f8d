// Stand-in for the SMS/MMS library fork (com.klinker.android.send_message): only the members this
// app calls. It hands the text to android.telephony.SmsManager; an image is NOT carried (no MMS).
package com.klinker.android.send_message;

import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;

/** Sends a Message from the phone. */
public class Transaction {

    public static final long NO_THREAD_ID = 0;

    /** The fork's log id and message type of the send, kept with the transaction. */
    public String mSendLogID;
    public String mMessageType;

    private final Context context;
    private final Settings settings;

    public Transaction(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;
    }

    public void sendNewMessage(Message message, long threadId) {
        // The default SMS subscription's manager: the same one getDefault() stands for.
        SmsManager sms = SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId());
        for (String address : message.addresses) {
            if (address.isEmpty()) continue;
            ArrayList<String> parts = sms.divideMessage(message.text);
            if (parts.size() > 1) sms.sendMultipartTextMessage(address, null, parts, null, null);
            else sms.sendTextMessage(address, null, message.text, null, null);
        }
    }
}
