package app.provider;

import android.content.Context;

import app.discovery.AuthFuture;
import httpclient.MultiRequestExecutor;

/**
 * A discovery handler, as the discovery service runs it: it resolves the provider name of a domain
 * and looks up the services of an account, reporting what it finds to the listener.
 */
public interface Handler2
{
    String resolveName(String internalAddress);

    void configure(Context context, int config);

    /**
     * Returns whether this handler has reported a result to the listener.
     */
    boolean handle(MultiRequestExecutor executor, AuthFuture authFuture, Listener listener);

    interface Listener
    {
        void onResult(AuthFuture authFuture);
    }
}
