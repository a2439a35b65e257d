/*
 * Replaces each of the five XML-special characters with its entity reference, one character at a
 * time, and copies every other character unchanged, so the result fits both element text and
 * quoted attribute values.
 */
package com.evsanor.pressreader.android.core;

/**
 * Escapes text for the XML bodies of the server requests; a null value gives an empty string.
 */
public final class XmlEscaper {

    private XmlEscaper() {
    }

    public static String escape(String value) {
        if (value == null) {
            return "";
        }
        // Sixteen spare chars cover a few entities before the builder grows; e.g. "a&b" (3 chars)
        // becomes "a&amp;b" (7).
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0, count = value.length(); i < count; ++i) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
