package http;

/**
 * An HTTP answer, or a transport failure (code -1 with the exception's message).
 */
public final class HttpResponse {
    private final int code;
    private final String message;
    private final HttpBody body;

    public HttpResponse(int code, String message, HttpBody body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public HttpBody getBody() {
        return body;
    }

    /**
     * A log line for a response that may be null.
     */
    public static String describe(HttpResponse response) {
        // A null response yields a fixed line instead of a NullPointerException.
        if (response == null) {
            return "http response is null";
        }
        // For a transport failure this reads "http code:-1, message:" followed by the exception's
        // message.
        return "http code:" + response.code + ", message:" + response.message;
    }
}
