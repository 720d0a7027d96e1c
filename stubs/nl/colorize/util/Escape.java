// Stand-in for the unserved nl.colorize.util utility library: only the members this project calls.
package nl.colorize.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public final class Escape {

    private Escape() {
    }
    
    public static String urlencode(String value, Charset charset) {
        return URLEncoder.encode(value, charset);
    }
    
    public static String urldecode(String value, Charset charset) {
        return URLDecoder.decode(value, charset);
    }
    
    /**
     * Makes a value safe inside a double-quoted XML attribute, so that a parser
     * reads the same text back. Line ends and tabs become character references,
     * since a parser would turn them into spaces and the socket protocol sends
     * one message per line.
     */
    public static String stripXML(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for(char c : value.toCharArray()) {
            switch(c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\t': sb.append("&#9;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
