/*
 * Pins down the rules of small helpers under Robolectric, one area per test. They cover PhoneFmt's
 * localization, which fields CoreSession pairing keeps or resets, the login and help flags,
 * PermissionState's modes and ordering, the codes MsgModel writes into request parameters, and how
 * ContactGroup resets its list.
 */
package net.caldator.phonesender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;

import net.caldator.phonesender.activity.HelpActivity;
import net.caldator.phonesender.app.AppConfig;
import net.caldator.phonesender.app.ContactGroup;
import net.caldator.phonesender.app.ContactVO;
import net.caldator.phonesender.helper.CoreSession;
import net.caldator.phonesender.helper.HelpManager;
import net.caldator.phonesender.helper.PermissionState;
import net.caldator.phonesender.helper.PhoneFmt;
import net.caldator.phonesender.helper.SessionManager;
import net.caldator.phonesender.model.MsgModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The rules of the helpers that the screens and services rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void phoneNumbersAreLocalizedOnlyOnDomesticLines() {
        // An empty country counts as domestic. The +82 prefix becomes a leading 0, and spaces and
        // dashes are stripped.
        assertEquals("01012345678", PhoneFmt.localize("+82 10-1234-5678", ""));
        // The country code is matched regardless of case, and a missing space after +82 changes
        // nothing.
        assertEquals("01012345678", PhoneFmt.localize("+8210-1234-5678", "KR"));
        // A foreign country keeps the +82 form, though separators are still removed.
        assertEquals("+821012345678", PhoneFmt.localize("+82 10-1234-5678", "us"));
        // A null number gives an empty string instead of failing.
        assertEquals("", PhoneFmt.localize((String) null, "kr"));
    }

    @Test
    public void coreSessionPairingRules() {
        CoreSession session = new CoreSession(TestSupport.app());
        assertFalse(session.isPaired());
        session.setBaseUrl("http://127.0.0.1:1");
        session.setAccountName("Old workspace");
        // savePairing keeps the base URL set before it but empties the account name.
        session.savePairing("s1", "secret", "0101");
        assertTrue(session.isPaired());
        assertEquals("", session.getAccountName());
        assertEquals("http://127.0.0.1:1", session.getBaseUrl());
        session.setAccountName("Acme");
        // An empty name replaces the previous one instead of being ignored.
        session.setAccountName("");
        assertEquals("", session.getAccountName());
        session.clear();
        assertFalse(session.isPaired());
        // clear drops the pairing and sets the base URL back to AppConfig.CORE_BASE_URL.
        assertEquals(AppConfig.CORE_BASE_URL, session.getBaseUrl());
    }

    @Test
    public void loginSessionAndHelpFlags() {
        SessionManager session = new SessionManager(TestSupport.app());
        // A fresh session reports the update status N.
        assertEquals("N", session.getUpdateStatus());
        session.setAddUser("7", "member7", "Kim", "Y");
        session.setLogin(true);
        assertEquals("7", session.getUID());
        assertEquals("member7", session.getUserDetails().get("id"));
        // logOut clears the stored UID to an empty string as well as the login flag.
        session.logOut();
        assertFalse(session.isLoggedIn());
        assertEquals("", session.getUID());

        HelpManager help = new HelpManager(TestSupport.app());
        // Help flags are kept per screen key and read false until set.
        assertFalse(help.isShownHelp("home"));
        help.setHelp("home", true);
        assertTrue(help.isShownHelp("home"));
    }

    @Test
    public void permissionModesAndMissingOrder() {
        Activity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        String[] phone = PermissionState.phonePermissions();
        // Nothing has been asked yet, so the worst mode over the phone permissions is CAN_ASK.
        assertEquals(PermissionState.Mode.CAN_ASK, PermissionState.worst(activity, phone));
        // Once a still-denied permission is marked as asked it counts as BLOCKED, and worst
        // reports BLOCKED over CAN_ASK.
        PermissionState.markAsked(activity, phone[1]);
        assertEquals(PermissionState.Mode.BLOCKED, PermissionState.worst(activity, phone));
        TestSupport.grant(phone[1]);
        // After the grant, that permission reads GRANTED, and with it canReadLineNumber turns
        // true.
        assertEquals(PermissionState.Mode.GRANTED, PermissionState.of(activity, phone[1]));
        assertTrue(PermissionState.canReadLineNumber(activity));
        assertEquals(PermissionState.Mode.GRANTED, PermissionState.worst(activity));
        // missing keeps the caller's order and drops granted entries. The input SEND_SMS, phone[1]
        // (granted), phone[0] gives SEND_SMS then phone[0].
        assertEquals(Arrays.asList(Manifest.permission.SEND_SMS, phone[0]),
                PermissionState.missing(activity, Manifest.permission.SEND_SMS, phone[1], phone[0]));
    }

    @Test
    public void messageParamsFollowTheirCodes() {
        MsgModel repeat = new MsgModel(MsgModel.MsgType.REPEAT);
        repeat.keyword = "EVENT";
        Map<String, String> params = repeat.getParams();
        // REPEAT writes msg_type 1, a default time_from of 8:0 and kt_option both. The keyword is
        // sent lower-cased.
        assertEquals("1", params.get("msg_type"));
        assertEquals("8:0", params.get("time_from"));
        assertEquals("event", params.get("keyword"));
        assertEquals("both", params.get("kt_option"));

        MsgModel send = new MsgModel(MsgModel.MsgType.SEND);
        // A null keyword and an unset ad URL are left out of the KT parameters instead of being
        // sent empty.
        send.keyword = null;
        send.sendMethod = MsgModel.SendMethodType.CONFIRM;
        Map<String, String> kt = send.getKTParams();
        // The same SEND model gives msg_type 13 in the KT parameters but 3 in the plain ones.
        // CONFIRM maps to send_method 2.
        assertEquals("13", kt.get("msg_type"));
        assertEquals("2", kt.get("send_method"));
        assertFalse(kt.containsKey("keyword"));
        assertFalse(kt.containsKey("ad_url"));
        assertEquals("3", send.getParams().get("msg_type"));
    }

    @Test
    public void recreatingTheContactListEmptiesTheOldOne() {
        ContactGroup group = new ContactGroup();
        group.createContactVOList();
        List<ContactVO> old = group.getContactVOList();
        old.add(new ContactVO());
        group.createContactVOList();
        // createContactVOList empties the existing list in place, so a reference kept from before
        // also sees it empty.
        assertTrue(old.isEmpty());
        assertTrue(group.getContactVOList().isEmpty());
    }
}
