/*
 * The callback through which OreoService reports a status text and whether the tunnel is running.
 * OreoService always calls it on the main thread.
 */
package telritix.soft.dev.model;

public interface StatusChangeListener {
    void onStatusChanged(String status, Boolean isRunning);
}
