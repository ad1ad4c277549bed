package net.alsazo.app;

/** Tracks whether an update check is pending or running so that checks never overlap. */
final class UpdateCheckCycle {
    private boolean pending;
    private boolean running;

    void foreground() { pending = true; }

    /**
     * Explicit checks bypass the pending flag but never overlap a running check. Starting consumes
     * the pending flag.
     */
    boolean start(boolean explicit) {
        if (running || (!explicit && !pending)) return false;
        pending = false;
        running = true;
        return true;
    }

    /**
     * Must follow every successful start(), or all later checks are refused.
     */
    void finish() { running = false; }

    boolean pending() { return pending; }
}
