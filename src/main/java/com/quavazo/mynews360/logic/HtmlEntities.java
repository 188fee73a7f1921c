/*
 * Scans text for references such as &#65;, &#x41; or &name; and puts each one's decoded text in
 * its place, copying everything between matches unchanged.
 */
package com.quavazo.mynews360.logic;

import androidx.core.text.HtmlCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes HTML character references (named, decimal and hex) and leaves everything else,
 * tags included, as it is.
 */
public class HtmlEntities
{
    /**
     * The digit limits keep parseInt from overflowing, since the largest values are 9999999
     * decimal and FFFFFF hex.
     */
    private static final Pattern ENTITY = Pattern.compile("&(?:#([0-9]{1,7})|#[xX]([0-9a-fA-F]{1,6})|([a-zA-Z][a-zA-Z0-9]*));");

    private HtmlEntities()
    {
    }

    public static String replace(String text)
    {
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(decode(m)));
        m.appendTail(sb);
        return sb.toString();
    }

    private static String decode(Matcher m)
    {
        int codePoint;
        if (m.group(1) != null)
            codePoint = Integer.parseInt(m.group(1));
        else if (m.group(2) != null)
            codePoint = Integer.parseInt(m.group(2), 16);
        else
            // named references are looked up by the platform's HTML parser; unknown names stay as written
            return HtmlCompat.fromHtml(m.group(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString();

        // Out-of-range values such as &#1114112; stay as written, while &#x10000; becomes a
        // two-char surrogate pair.
        if (!Character.isValidCodePoint(codePoint))
            return m.group();
        return new String(Character.toChars(codePoint));
    }
}
