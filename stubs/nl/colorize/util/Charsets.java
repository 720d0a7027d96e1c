// Stand-in for the unserved nl.colorize.util utility library: only the members this project calls.
package nl.colorize.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Charsets {

    public static final Charset UTF8 = StandardCharsets.UTF_8;
    
    private Charsets() {
    }
}
