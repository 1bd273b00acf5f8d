// Stand-in for the SMS/MMS library fork (com.klinker.android.send_message): only the members this
// app calls. The served library lacks the fork's Transaction fields, so the package is replaced.
package com.klinker.android.send_message;

/** How a Transaction reaches the carrier's MMS service. */
public class Settings {

    private String mmsc = "";
    private String proxy = "";
    private String port = "";
    private boolean useSystemSending;

    public void setMmsc(String mmsc) {
        this.mmsc = mmsc;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setUseSystemSending(boolean useSystemSending) {
        this.useSystemSending = useSystemSending;
    }
}
