package net.caldator.phonesender.helper;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 번호 국내표기 정규화.
 *
 * 국내회선(KR 또는 국가 미확인) 컨텍스트에서 '+82…' 국제표기를 국내표기(0…)로 바꾼다.
 * 외국 SIM 이면 국제표기 그대로 둔다.
 */
public final class PhoneFmt {

    private PhoneFmt() {}

    /** 단말 국가코드(lowercase ISO). SIM ISO 가 없으면 망국가 ISO 로 대체.
     *  확보하지 못하면 "". */
    public static String simCountry(Context context) {
        try {
            TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return "";
            String sim = tm.getSimCountryIso(); // SIM ISO(장착단말)
            if (sim == null || sim.isEmpty()) {
                sim = tm.getNetworkCountryIso(); // 망국가 폴백(SIM 없는 단말)
            }
            // Lowercased so the "kr" comparison and callers see a single case. Returns "" when
            // neither ISO is known.
            return sim != null ? sim.toLowerCase() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** country: 단말 국가(lowercase iso). 국내회선(KR 또는 빈값)에서만 +82.. → 0.. 치환,
     *  그 외 국가는 입력 그대로. number null→빈문자열, '-'·' ' 제거. */
    public static String localize(String number, String country) {
        // Example: "+82 10-1234-5678" with country "" gives "01012345678". With "us" it gives
        // "+821012345678".
        if (number == null) return "";
        String n = number.replace("-", "").replace(" ", "");
        // iso 가 kr 이거나 아직 없음(빈값) → 국내회선 가정 → 0 치환
        boolean domestic = (country == null || country.isEmpty()) || "kr".equalsIgnoreCase(country);
        if (domestic && n.startsWith("+82")) {
            return "0" + n.substring(3);
        }
        return n;
    }

    /** 기기 국가를 판정한 뒤 localize 에 위임. */
    public static String localize(Context context, String number) {
        return localize(number, simCountry(context));
    }
}
