/*
 * Base for Runnable tasks. Subclasses do their work in run and then call super.run, which reports
 * completion to the listener if one is set; prepare does nothing here.
 */
package tasks;

public class BaseTask implements Runnable {

    public interface TaskListener {
        void onTaskComplete(BaseTask task);
    }

    protected TaskListener listener;

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public void prepare() {
        return;
    }

    @Override
    public void run() {
        if (listener != null)
            listener.onTaskComplete(this);
    }

}
