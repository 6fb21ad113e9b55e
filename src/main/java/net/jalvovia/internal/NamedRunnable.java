/*
 * Runs a subclass's execute step with the current thread renamed to a name formatted once at
 * construction, then restores the old name.
 */
package net.jalvovia.internal;

public abstract class NamedRunnable implements Runnable {
    protected final String threadName;
    public NamedRunnable(String format, Object... args) {
        this.threadName = Strings.format(format, args);
    }
    @Override
    public final void run() {
        // The old name is saved first so the finally block can restore it even if execute throws.
        String oldThreadName = Thread.currentThread().getName();
        Thread.currentThread().setName(this.threadName);
        try {
            execute();
        } finally {
            Thread.currentThread().setName(oldThreadName);
        }
    }
    protected abstract void execute();
}
