/*
 * Reads a provider's id, name, domains, services and modification time from its JSON document
 * through org.json opt getters, so missing fields yield empty values rather than exceptions. Each
 * service object becomes an account info whose URI, label and type are read from the JSON on every
 * call, and whose trust store is always the system one.
 */
package providerdata;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import accountinfo.AccountInfo;
import accountinfo.AttendeeWriter;
import documents.AttendeeEntity;
import entities.SettingEntry;
import keystores.KeyStoreProvider;
import truststores.TrustStores;

/**
 * The provider a provider document describes:
 * <pre>
 * {"id": "...", "name": "...", "domains": ["..."], "last-modified": "...",
 *  "services": [{"service-type": "caldav", "name": "...", "uri": "https://..."}, ...]}
 * </pre>
 * Its servers are checked with the system's trust store.
 */
public final class EntityProvider implements AttendeeWriter
{
    private final JSONObject document;


    public EntityProvider(AttendeeEntity entity)
    {
        this.document = entity.document();
    }


    @Override
    public String key()
    {
        // A missing id gives the empty string, which ProviderChain still treats as a key when it
        // drops duplicates.
        return document.optString("id");
    }


    @Override
    public String[] tags()
    {
        JSONArray domains = document.optJSONArray("domains");
        // No domains array gives a zero-length array.
        String[] result = new String[domains == null ? 0 : domains.length()];
        for (int i = 0; i < result.length; ++i)
        {
            result[i] = domains.optString(i);
        }
        return result;
    }


    @Override
    public Iterator<AccountInfo> servers()
    {
        JSONArray services = document.optJSONArray("services");
        List<AccountInfo> result = new ArrayList<>();
        // Elements of services that are not objects are skipped, so there can be fewer servers
        // than array entries.
        for (int i = 0; services != null && i < services.length(); ++i)
        {
            final JSONObject service = services.optJSONObject(i);
            if (service == null)
            {
                continue;
            }
            result.add(new AccountInfo()
            {
                @Override
                public URI uri()
                {
                    // Parsed on each call, so a malformed uri throws IllegalArgumentException here
                    // rather than while the list is built.
                    return URI.create(service.optString("uri"));
                }


                @Override
                public KeyStoreProvider<KeyStore> trustStore()
                {
                    return TrustStores.systemTrustStore();
                }


                @Override
                public String label()
                {
                    return service.optString("name");
                }


                @Override
                public String name()
                {
                    return service.optString("service-type");
                }
            });
        }
        return result.iterator();
    }


    @Override
    public Iterator<SettingEntry> settings()
    {
        return Collections.emptyIterator();
    }


    @Override
    public if_.a_2 options()
    {
        return if_.a_2.m();
    }


    @Override
    public String name()
    {
        return document.optString("name");
    }


    @Override
    public datetime.ReminderEntity lastModified()
    {
        String lastModified = document.optString("last-modified");
        // A missing last-modified, which optString turns into the empty string, and any value
        // shorter than 19 characters get a ReminderEntity built from 0 instead of being parsed.
        return lastModified.length() < 19 ? new datetime.ReminderEntity(0) : datetime.ReminderEntity.parse(lastModified);
    }
}
