/*
 * Holds one HTTP request's URL, method and lazily created header and parameter maps; the method
 * stays GET because nothing here changes it.
 */
package app.update;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    private String url;
    private Map<String, String> headers;
    private String method = "GET";
    private Map<String, String> params;


    public HttpRequest() {
        super();
    }

    /**
     * Creates the map on the first call and returns that same instance afterwards, so callers add
     * headers by changing it in place.
     */
    public Map<String, String> getHeaders() {
        if (headers == null) {
            headers = new HashMap<>();
        }
        return headers;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        if (params == null) {
            params = new HashMap<>();
        }
        return params;
    }

    public String getUrl() {
        return url;
    }


    public HttpRequest setUrl(final String url) {
        this.url = url;
        return this;
    }

}
