/*
 * Stores the source ids of an account's raw contacts in the account sync state, but only on
 * devices from one manufacturer. Two codec registries describe the stored shape: a known_sources
 * list whose entries are source values. execute builds a SourceIdQuery over a provider client,
 * puts it under the list key and flushes it, logging any failure rather than rethrowing it.
 */
package app.contacts;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.ContactsContract;

import java.util.ArrayList;

import app.codec.CodecOptions;
import xml.CodecRegistry;
import app.codec.handler.CodecHandler;
import app.codec.output.CodecContext;
import app.codec.output.CodecException;
import app.codec.output.CodecWriter;
import app.iterables.IterableView;
import logging.Logger;
import app.procedure.Procedure;
import app.provider.ProviderClientSource;
import parser.BaseSettings;
import app.sync.AccountSyncState;
import app.sync.SyncStateBase;

public final class ContactSourcesProcedure implements Procedure<Context> {
    /**
     * Shared by both registries and by the sync-state calls in execute.
     */
    public static final CodecOptions DEFAULT_OPTIONS = new CodecOptions();
    /**
     * The list handler starts from an empty ArrayList, and add casts to ArrayList, so currentValue
     * must be the list from defaultValue; children from any registry other than SOURCE are
     * ignored. SOURCE is still null while this handler is created, but it is only read inside the
     * methods, which run after class initialization.
     */
    public static final CodecRegistry<Iterable<String>> KNOWN_SOURCES = CodecRegistry.ofList("known_sources", new CodecHandler<Iterable<String>>()
    {
        @Override
        public Iterable<String> defaultValue(final CodecRegistry<Iterable<String>> registry, final Iterable<String> currentValue, final BaseSettings settings)
        {
            return new ArrayList<>();
        }


        @Override
        public <V> Iterable<String> add(final CodecRegistry<Iterable<String>> registry, final Iterable<String> currentValue, final CodecRegistry<V> childRegistry, final V childValue, final BaseSettings settings)
        {
            if (childRegistry == SOURCE)
            {
                ((ArrayList<String>) currentValue).add(childValue.toString());
            }
            return currentValue;
        }


        @Override
        public void write(final CodecRegistry<Iterable<String>> registry, final Iterable<String> value, final CodecWriter.Sink writer, final CodecContext context) throws CodecException
        {
            for (String current: new IterableView<>(value))
            {
                writer.writeEntry(SOURCE, current, context);
            }
        }
    }, DEFAULT_OPTIONS);
    /**
     * Each entry passes through unchanged on read and write; KNOWN_SOURCES, already initialized at
     * this point, is given as its parent.
     */
    public static final CodecRegistry<String> SOURCE = CodecRegistry.ofValue("source", new CodecHandler<String>()
    {

        @Override
        public String read(final CodecRegistry<String> registry, final String currentValue, final String parsedValue, final BaseSettings settings)
        {
            return parsedValue;
        }


        @Override
        public void write(final CodecRegistry<String> registry, final String value, final CodecWriter.Sink writer, final CodecContext context) throws CodecException
        {
            writer.writeValue(value, context);
        }
    }, KNOWN_SOURCES);

    private final Account account;


    public ContactSourcesProcedure(final Account account)
    {
        this.account = account;
    }


    @Override
    public void execute(final Context context)
    {
        try
        {
            // The manufacturer comparison ignores case; on any other device nothing is stored.
            if (!"Samsung".equalsIgnoreCase(Build.MANUFACTURER))
            {
                return;
            }
            final long t0 = System.currentTimeMillis();
            final ContentResolver resolver = context.getContentResolver();
            // acquireContentProviderClient can return null, which is why the release in the
            // finally block is guarded.
            final ContentProviderClient provider = resolver.acquireContentProviderClient(ContactsContract.Contacts.CONTENT_URI);
            try
            {
                // The sync state is bound to this procedure's account, and the query is limited to
                // the same account.
                SyncStateBase contentSourceCache = new AccountSyncState(resolver, account);
                contentSourceCache.setOptions(DEFAULT_OPTIONS);
                contentSourceCache.put(KNOWN_SOURCES, new SourceIdQuery(new ProviderClientSource(provider), account));
                contentSourceCache.flush(DEFAULT_OPTIONS, true);
                Logger.info("ContactsStoreProcedure", "Stored sources in " + (System.currentTimeMillis() - t0) + " millis");
            }
            finally
            {
                if (provider != null)
                {
                    provider.release();
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including one from the query or the flush, is logged and swallowed so
            // the caller continues.
            Logger.error("ContactsStoreProcedure", "Not storing contact sources", e);
        }
    }
}
