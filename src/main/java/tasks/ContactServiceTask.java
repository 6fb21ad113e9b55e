/*
 * Wraps a ContactCopyExecutor as a task. prepare forwards to the executor's prepare, and run stops
 * it and then notifies the listener through BaseTask.run. With a null executor, only the
 * notification happens.
 */
package tasks;

import org.dmfs.android.contactutils.service.ContactCopyExecutor;

public class ContactServiceTask  extends BaseTask {

    private ContactCopyExecutor service;

    public ContactServiceTask(ContactCopyExecutor service) {
        this.service = service;
    }

    private void stopService() {

        if(service != null) {
            service.stop();
        }
    }

    @Override
    public void prepare() {
        if (service != null) {
            service.prepare();
        }
        super.prepare();
    }

    @Override
    public void run() {
        stopService();
        super.run();
    }
}
