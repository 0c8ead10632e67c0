/*
 * A one-way cancel flag: volatile lets the worker see the main thread's write, and nothing resets
 * it.
 */
package com.ixlerel.dev10047.app607832;

/**
 * Cancelled on the main thread, polled on a worker thread.
 */
public class DefaultAudioCacheControl implements AudioCacheControl {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
