/*
 * Resolves one host name on an AsyncTask background thread, then hands the host and address to a
 * callback from onPostExecute. The callback is held weakly, so the task does not keep it alive; if
 * it has been collected by then, the result is dropped.
 */
package dns;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DnsLookupTask extends AsyncTask<String, Void, DnsLookupTask.LookupResult> {
    private final WeakReference<Callback> listener;

    public DnsLookupTask(Callback listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    protected LookupResult doInBackground(String... addresses) {
        // Only the first argument is looked up; any further ones are ignored.
        String addr = addresses[0];
        try {
            InetAddress inet = InetAddress.getByName(addr);
            return new LookupResult(addr, inet);
        } catch (UnknownHostException e) {
            // A failed lookup is reported as a null address rather than as an exception.
            return new LookupResult(addr, null);
        }
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        Callback callback = listener.get();
        if (callback != null) {
            callback.onResolved(result.host, result.address);
        }
    }

    public interface Callback {
        void onResolved(String host, InetAddress resolved);
    }

    class LookupResult {
        public final String host;
        public final InetAddress address;

        public LookupResult(String host, InetAddress address) {
            this.host = host;
            this.address = address;
        }
    }
}
