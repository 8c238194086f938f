/*
 * Runs one retry: bumps the manager's shared retryCount, then re-queues the same key and callback
 * through fetchAsync, so the next failure is compared against the new count.
 */
package remoteconfig;

public class FetchRetryTask implements Runnable {

    public final FetchCallback fetchCallback;

    public FetchRetryTask(FetchCallback fetchCallback) {
        this.fetchCallback = fetchCallback;
    }

    @Override
    public void run() {
        this.fetchCallback.manager.retryCount++;
        this.fetchCallback.manager.fetchAsync(fetchCallback.key, fetchCallback.callback);
    }
}
