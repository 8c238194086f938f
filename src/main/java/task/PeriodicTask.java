package task;

/**
 * A task left unfinished by an earlier step of the start, run once by the next start.
 */
public final class PeriodicTask {
    private final Runnable work;
    private volatile boolean started;

    public PeriodicTask(Runnable work) {
        this.work = work;
    }

    /**
     * A task with null work is never ready, so start() does nothing for it.
     */
    public boolean isReady() {
        return !started && work != null;
    }

    /**
     * synchronized makes the check and the set one step, so two callers cannot both start a
     * thread.
     */
    public synchronized void start() {
        if (isReady()) {
            started = true;
            new Thread(work, "SE_PENDING_TASK").start();
        }
    }
}
