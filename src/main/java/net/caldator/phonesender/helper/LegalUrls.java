/*
 * Gives the privacy policy and terms addresses. pick returns the fixed address unless it is null
 * or empty, in which case it uses the strings resource value.
 */
package net.caldator.phonesender.helper;

import android.content.Context;

import net.caldator.phonesender.R;

/**
 * 법적 문서(개인정보처리방침·이용약관) URL.
 * 고정 URL 이 비어 있으면 strings 리소스 값으로 대체한다.
 */
public final class LegalUrls {

    private LegalUrls() {}

    public static String privacy(Context context) {
        // The resource string is looked up even when the fixed address is used, so the resource
        // must exist.
        return pick("https://app-docs.example/legal/privacy",
                context.getString(R.string.privacy_url));
    }

    public static String terms(Context context) {
        return pick("https://app-docs.example/legal/terms",
                context.getString(R.string.terms_url));
    }

    private static String pick(String dynamicUrl, String stringsFallback) {
        if (dynamicUrl == null || dynamicUrl.isEmpty()) return stringsFallback;
        return dynamicUrl;
    }
}
