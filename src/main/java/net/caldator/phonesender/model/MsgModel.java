/*
 * Holds the settings of one message rule: type, content, weekday and time window, repeat schedule,
 * send method and keyword. It flattens these settings into string maps for requests. The
 * constructor gives every field a default, so getParams and getKTParams work on a fresh instance.
 * The two maps share their keys, except that getKTParams uses its own msg_type codes and leaves
 * out the ad_url fields. Booleans become "1" or "0", times become "H:M", and several enums are
 * sent by their constant names.
 */
package net.caldator.phonesender.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MsgModel implements Serializable{
    public enum MsgType
    {
        RECEIVE,
        UNRECEIVE,
        SEND,
        KEYWORD,
        MASS,
        REPEAT
    }
    public enum KTOption {
        both,
        mobile,
        kt
    }
    public enum ContentsType {
        both,
        image,
        text
    }
    public enum RepeatType {
        none,
        day,
        week,
        month
    }
    public enum SendMethodType {
        AUTO,
        CONFIRM
    }

    public MsgType msgType;
    /**
     * Maps a type to its code 1 to 5. REPEAT has no case, so it keeps the starting value 1, the
     * same code as RECEIVE.
     */
    public int getIntFromMsgType(MsgType type){
        int result = 1;
        switch (type){
            case RECEIVE:
                result = 1;
                break;
            case UNRECEIVE:
                result = 2;
                break;
            case SEND:
                result = 3;
                break;
            case KEYWORD:
                result = 4;
                break;
            case MASS:
                result = 5;
                break;
        }
        return result;
    }
    /**
     * Code table for getKTParams: RECEIVE 11, UNRECEIVE 12, SEND 13. KEYWORD, MASS and REPEAT all
     * fall through to 1.
     */
    public int getIntFromKTMsgType(MsgType type){
        int result = 1;
        switch (type){
            case RECEIVE:
                result = 11;
                break;
            case UNRECEIVE:
                result = 12;
                break;
            case SEND:
                result = 13;
                break;
        }
        return result;
    }
    /**
     * AUTO gives 1 and CONFIRM gives 2.
     */
    public int getIntFromSendMethod(SendMethodType type){
        int result = 1;
        switch (type){
            case AUTO:
                result = 1;
                break;
            case CONFIRM:
                result = 2;
                break;
        }
        return result;
    }

    public String idx;
    public String repeat_idx;
    public String group_idx;
    public String imageID;
    public String imageName;
    public String title;
    public String content;
    public String addUrl;
    public String addUrlTitle;

    /**
     * Each weekday flag is sent as "1" or "0"; all start true, so a new rule covers the whole
     * week.
     */
    public boolean weekMon, weekTue, weekWed, weekThu, weekFri, weekSat, weekSun;
    /**
     * Hours and minutes are sent without zero-padding, so the default 8:00 goes out as "8:0".
     */
    public int timeFromH, timeFromM;
    public int timeToH, timeToM;
    public boolean isAllDay;
    public boolean isAD;

    public ContentsType contentsType;
    public SendMethodType sendMethod;
    public RepeatType repeatType;
    public int repeatValue;
    public int repeatTime;
    public KTOption ktOption;
    public String keywordIdx;
    public String keyword;
    public boolean usedKTService;
    public boolean isTwoNumber;

    public MsgModel(MsgType type){
        msgType = type;

        idx = "";
        repeat_idx = "";
        group_idx = "";
        imageID = "";
        imageName = "";
        title = "";
        content = "";

        addUrl = "";
        addUrlTitle = "";

        weekMon = true;
        weekTue = true;
        weekWed = true;
        weekThu = true;
        weekFri = true;
        weekSat = true;
        weekSun = true;
        timeFromH = 8;
        timeFromM = 0;
        timeToH = 18;
        timeToM = 0;
        isAllDay = true;
        isAD = false;
        isTwoNumber = false;
        contentsType = ContentsType.both;
        sendMethod = SendMethodType.AUTO;
        repeatType = RepeatType.week;
        repeatValue = 0;
        // Current device hour in 24-hour form from the "HH" pattern, e.g. 14 when the clock reads
        // 2:35 pm.
        repeatTime = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
        ktOption = KTOption.both;
        keywordIdx = "";
        keyword = "";
    }

    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("msg_type", Integer.toString(getIntFromMsgType(msgType)));
        params.put("id", idx);
        params.put("repeat_idx", repeat_idx);
        params.put("group_idx", group_idx);
        params.put("image_id", imageID);
        params.put("image_name", imageName);
        params.put("title", title);
        params.put("content", content);

        params.put("week_mon", Integer.toString(weekMon ? 1 : 0));
        params.put("week_tue", Integer.toString(weekTue ? 1 : 0));
        params.put("week_wed", Integer.toString(weekWed ? 1 : 0));
        params.put("week_thu", Integer.toString(weekThu ? 1 : 0));
        params.put("week_fri", Integer.toString(weekFri ? 1 : 0));
        params.put("week_sat", Integer.toString(weekSat ? 1 : 0));
        params.put("week_sun", Integer.toString(weekSun ? 1 : 0));

        // Joins hour and minute with a colon, e.g. timeFromH 18 and timeFromM 30 give "18:30".
        params.put("time_from", Integer.toString(timeFromH) + ":" + Integer.toString(timeFromM));
        params.put("time_to", Integer.toString(timeToH) + ":" + Integer.toString(timeToM));

        params.put("allday", Integer.toString(isAllDay ? 1 : 0));

        params.put("ad", Integer.toString(isAD ? 1 : 0));

        params.put("send_method", Integer.toString(getIntFromSendMethod(sendMethod)));

        // Enum constant names go out as text, e.g. the defaults send "both" and "week".
        params.put("kt_option", ktOption.name());
        params.put("repeat_type", repeatType.name());
        params.put("repeat_value", Integer.toString(repeatValue));
        params.put("repeat_time", Integer.toString(repeatTime));
        params.put("keyword_idx", keywordIdx);
        // The constructor starts keyword at "", but a caller may set it to null, in which case the
        // key is left out instead of throwing. Otherwise it is lowercased, e.g. "Hello" goes out
        // as "hello".
        if (keyword != null) {
            params.put("keyword", keyword.toLowerCase());
        }
        params.put("two_number", Integer.toString(isTwoNumber? 1 : 0));
        params.put("ad_url", addUrl);
        params.put("ad_url_title", addUrlTitle);

        return params;
    }

    public Map<String, String> getKTParams() {
        Map<String, String> params = new HashMap<>();
        // Uses the KT code table, so RECEIVE is sent as 11 here but as 1 by getParams.
        params.put("msg_type", Integer.toString(getIntFromKTMsgType(msgType)));
        params.put("id", idx);
        params.put("repeat_idx", repeat_idx);
        params.put("group_idx", group_idx);
        params.put("image_id", imageID);
        params.put("image_name", imageName);
        params.put("title", title);
        params.put("content", content);

        params.put("week_mon", Integer.toString(weekMon ? 1 : 0));
        params.put("week_tue", Integer.toString(weekTue ? 1 : 0));
        params.put("week_wed", Integer.toString(weekWed ? 1 : 0));
        params.put("week_thu", Integer.toString(weekThu ? 1 : 0));
        params.put("week_fri", Integer.toString(weekFri ? 1 : 0));
        params.put("week_sat", Integer.toString(weekSat ? 1 : 0));
        params.put("week_sun", Integer.toString(weekSun ? 1 : 0));

        params.put("time_from", Integer.toString(timeFromH) + ":" + Integer.toString(timeFromM));
        params.put("time_to", Integer.toString(timeToH) + ":" + Integer.toString(timeToM));

        params.put("allday", Integer.toString(isAllDay ? 1 : 0));

        params.put("ad", Integer.toString(isAD ? 1 : 0));

        params.put("send_method", Integer.toString(getIntFromSendMethod(sendMethod)));

        params.put("kt_option", ktOption.name());
        params.put("repeat_type", repeatType.name());
        params.put("repeat_value", Integer.toString(repeatValue));
        params.put("repeat_time", Integer.toString(repeatTime));
        params.put("keyword_idx", keywordIdx);
        if (keyword != null) {
            params.put("keyword", keyword.toLowerCase());
        }
        // Unlike getParams, this map ends without the ad_url and ad_url_title entries.
        params.put("two_number", Integer.toString(isTwoNumber? 1 : 0));

        return params;
    }
}
