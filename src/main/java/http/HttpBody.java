package http;

/**
 * The text of a response body.
 */
public final class HttpBody {
    private final String content;

    public HttpBody(String content) {
        this.content = content;
    }

    /**
     * HttpClient gives "" when there is no stream to read.
     */
    public String getString() {
        return content;
    }
}
