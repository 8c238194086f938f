package http;

/**
 * Told once per request: onResponse for a 2xx answer, onFailure otherwise.
 */
public interface HttpCallback {
    /**
     * Also called on a network error, with code -1 and no body.
     */
    void onFailure(HttpRequest request, HttpResponse response);

    void onResponse(HttpRequest request, HttpResponse response);
}
