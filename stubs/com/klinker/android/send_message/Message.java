// Stand-in for the SMS/MMS library fork (com.klinker.android.send_message): only the members this
// app calls. An image is kept here but not carried: Transaction sends the text alone.
package com.klinker.android.send_message;

import android.graphics.Bitmap;

/** One outgoing message: its text, receivers (separated by spaces), subject and image. */
public class Message {

    final String text;
    final String[] addresses;
    final String subject;
    Bitmap image;

    public Message(String text, String address, String subject) {
        this.text = text == null ? "" : text;
        this.addresses = address == null ? new String[0] : address.trim().split("\\s+");
        this.subject = subject;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
