/*
 * Runs one retry of a value fetch: increments the manager's shared retryCount, then re-queues the
 * same key, default and callback through fetchAsyncWithValue.
 */
package remoteconfig;

public class ValueRetryTask implements Runnable {

    public final ValueFetchCallback fetchCallback;

    public ValueRetryTask(ValueFetchCallback fetchCallback) {
        this.fetchCallback = fetchCallback;
    }

    @Override
    public void run() {
        this.fetchCallback.manager.retryCount++;
        this.fetchCallback.manager.fetchAsyncWithValue(
                this.fetchCallback.key,
                this.fetchCallback.defaultValue,
                this.fetchCallback.callback);
    }
}
