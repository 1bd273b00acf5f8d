/*
 * Plain holder for one message's error state, parties, text, type, image link, log id, send time
 * and reservation index; the constructor sets every field to false or "" so none starts null.
 */
package net.caldator.phonesender.model;

public class SMSModel {
    /**
     * Boxed Boolean, so callers unboxing this or isConfirm depend on no null being assigned after
     * construction.
     */
    public Boolean error;
    public String errorType;
    public String sender;
    public String receiver;
    public Boolean isConfirm;
    public String title;
    public String contents;
    public String messageType;

    public String imageURL;
    public String sendLogId;
    public String sendDatetime;
    public String reservationIdx;

    public SMSModel(){
        error = false;
        errorType = "";
        sender = "";
        receiver = "";
        isConfirm = false;
        title = "";
        contents = "";
        messageType = "";
        imageURL = "";
        sendLogId = "";
        sendDatetime = "";
        reservationIdx = "";
    }
}
