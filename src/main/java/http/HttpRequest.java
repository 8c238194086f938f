/*
 * Mutable holder for one POST's settings, read by HttpClient.send; each setter returns the same
 * instance for chaining.
 */
package http;

/**
 * A JSON POST request: the URL, the body, the timeout in ms and the user-agent header.
 */
public final class HttpRequest {
    private String url;
    /**
     * A null body is sent as an empty payload; a null userAgent leaves the header unset.
     */
    private String body;
    /**
     * 60 s default, applied by HttpClient to connecting and to reading separately.
     */
    private int timeout = 60000;
    private String userAgent;

    public static HttpRequest create() {
        return new HttpRequest();
    }

    public HttpRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequest setBody(String body) {
        this.body = body;
        return this;
    }

    public HttpRequest setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public HttpRequest setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
