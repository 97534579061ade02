/*
 * Hides credentials and tokens in URLs before they reach a log: the user:pass@ part, the values of
 * query parameters such as token, key, password, username, user, pass, auth, sig or signature, and
 * the user/password segments of /live/, /movie/, /series/ and /timeshift/ stream paths.
 */
package com.sellatro.dexoraplayer.player;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UrlRedactor {
    private static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>]+", Pattern.CASE_INSENSITIVE);
    private static final Pattern USER_INFO = Pattern.compile("^(\\w+://)[^/?#]*@");
    private static final Pattern SECRET_PARAM = Pattern.compile(
        "([?&;](?:[\\w-]*token|[\\w-]*key|password|username|user|pass|auth|sig|signature)=)[^&#;,)]*",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern STREAM_PATH = Pattern.compile("/(live|movie|series|timeshift)/[^/?#]+/[^/?#]+/");

    /** The URL with its credentials and tokens replaced by ***; "" for null. */
    public static String redactUrl(String url) {
        if (url == null) return "";
        String out = USER_INFO.matcher(url).replaceFirst("$1***@");
        out = SECRET_PARAM.matcher(out).replaceAll("$1***");
        return STREAM_PATH.matcher(out).replaceAll("/$1/***/***/");
    }

    /** The text with every http(s) URL in it redacted by redactUrl; null for null. */
    public static String redactUrls(String text) {
        if (text == null) return null;
        Matcher m = URL.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(redactUrl(m.group())));
        }
        m.appendTail(out);
        return out.toString();
    }
}
