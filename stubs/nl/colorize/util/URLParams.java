// Stand-in for the unserved nl.colorize.util utility library: only the members this project calls.
package nl.colorize.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Request parameters, sent form-encoded by {@link LoadUtils#openURLStream}.
 */
public class URLParams {

    public enum Method {
        POST
    }
    
    final Method method;
    private List<String[]> params;
    
    public URLParams(Method method) {
        this.method = method;
        this.params = new ArrayList<String[]>();
    }
    
    public void add(String name, String value) {
        params.add(new String[] {name, value});
    }
    
    String encode(Charset charset) {
        StringBuilder sb = new StringBuilder();
        for(String[] i : params) {
            if(sb.length() > 0) {
                sb.append('&');
            }
            sb.append(Escape.urlencode(i[0], charset)).append('=');
            sb.append(Escape.urlencode(i[1], charset));
        }
        return sb.toString();
    }
}
