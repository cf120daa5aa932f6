/*
 * Runs a Task on a daemon worker thread and reports preparing, failed with a retry action, or
 * ready to a View. All state changes happen on the Scheduler's thread. A 30-second timeout can
 * report failure while the worker is still running. Ready is delivered at most once, and only
 * after both a successful result and resume.
 */
package com.nh.ota;

public final class NativePreparation {
    static final long TIMEOUT_MILLIS = 30_000L;

    public interface Task { boolean prepare() throws Exception; }

    public interface Scheduler {
        void post(Runnable action);
        void later(Runnable action, long delayMillis);
        void remove(Runnable action);
    }

    public interface View {
        void preparing();
        void failed(Runnable retry);
        void ready();
    }

    private final Task task;
    private final Scheduler ui;
    private final View view;
    private final Runnable retry = new Runnable() {
        @Override public void run() {
            if (destroyed || delivered || !failed) return;
            failed = false;
            // If the earlier worker is still running, no second thread starts. retryPending makes
            // completed call begin when that worker finishes, and a fresh timeout covers the wait.
            if (running) { retryPending = true; view.preparing(); ui.later(timeout, TIMEOUT_MILLIS); }
            else begin();
        }
    };
    private final Runnable timeout = new Runnable() {
        @Override public void run() {
            if (destroyed || !running || delivered) return;
            failed = true;
            view.failed(retry);
        }
    };

    private boolean started;
    private boolean running;
    private boolean verified;
    private boolean delivered;
    private boolean failed;
    private boolean resumed;
    private boolean retryPending;
    private boolean destroyed;

    public NativePreparation(Task task, Scheduler ui, View view) {
        this.task = task;
        this.ui = ui;
        this.view = view;
    }

    public void start() {
        if (started || destroyed) return;
        started = true;
        begin();
    }

    private void begin() {
        if (destroyed || running) return;
        retryPending = false;
        // Clears the state left by a previous attempt before the new worker starts, so its result
        // is judged on its own.
        verified = false; failed = false; running = true;
        view.preparing();
        ui.remove(timeout); ui.later(timeout, TIMEOUT_MILLIS);
        Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                boolean prepared;
                try { prepared = task.prepare(); }
                catch (Exception ignored) { prepared = false; }
                final boolean result = prepared;
                // The result is posted back to the UI scheduler, so completed and the View
                // callbacks never run on the worker thread.
                ui.post(new Runnable() { @Override public void run() { completed(result); } });
            }
        }, "NH-native-preparation");
        worker.setDaemon(true);
        worker.start();
    }

    private void completed(boolean result) {
        running = false;
        ui.remove(timeout);
        // failed is still set only when the timeout fired with no retry, so a late result is
        // dropped. A later retry can then begin, because running is now false.
        if (destroyed || failed) return;
        if (retryPending) { begin(); return; }
        if (!result) {
            failed = true;
            view.failed(retry);
            return;
        }
        verified = true;
        deliver();
    }

    private void deliver() {
        // A verified result waits here until resume, so a result that arrives while paused is
        // delivered on the next resume.
        if (!resumed || destroyed || !verified || delivered || failed) return;
        delivered = true;
        view.ready();
    }

    public void resume() {
        if (destroyed) return;
        resumed = true;
        deliver();
    }

    public void pause() { resumed = false; }

    /**
     * Pending timeouts are removed, but a running worker still posts completed, which then returns
     * early.
     */
    public void destroy() {
        destroyed = true;
        resumed = false;
        ui.remove(timeout);
    }
}
