/*
 * Pairs an account name with a g2.d_2 descriptor and makes both parcelable. A descriptor is
 * flattened into its i() key, its name, its j() tags and a list of three strings per service. Each
 * triple holds the service's a() as text, then its name and label for AccountInfo services, or two
 * empty strings for any other service. writeToParcel sends this flat form, and CREATOR reads it
 * back into a ParcelledDescriptor whose servers are rebuilt from the triples with the system trust
 * store. provider() builds the same form in process when the descriptor is not already an
 * AttendeeWriter.
 */
package com.taltevel.smoothsetup.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import accountinfo.AccountInfo;
import accountinfo.AttendeeWriter;
import entities.SettingEntry;
import keystores.KeyStoreProvider;
import truststores.TrustStores;

/**
 * An account of the given name, described by the given descriptor (its provider with the provider's services). Sent to
 * another process it keeps the descriptor's key, name, tags and services; their servers are then checked with the system's
 * trust store.
 */
public final class BasicAccount implements Account, Parcelable
{
    private final String accountId;
    private final g2.d_2 descriptor;


    public BasicAccount(String accountId, g2.d_2 descriptor)
    {
        this.accountId = accountId;
        this.descriptor = descriptor;
    }


    /**
     * The name of the account.
     */
    public String accountId()
    {
        return accountId;
    }


    /**
     * The provider of the account, i.e. its descriptor.
     */
    public AttendeeWriter provider()
    {
        // A descriptor that already is an AttendeeWriter is returned as it stands, without
        // flattening.
        if (descriptor instanceof AttendeeWriter)
        {
            return (AttendeeWriter) descriptor;
        }
        final String key = descriptor.i();
        final String name = descriptor.name();
        final String[] tags = descriptor.j();
        final List<String> services = new ArrayList<>();
        // For two services the list gets six strings, for example uri1, name1, label1, uri2, "",
        // "" when only the first is an AccountInfo.
        for (Iterator<g2.e_2> it = descriptor.l(); it.hasNext(); )
        {
            g2.e_2 service = it.next();
            services.add(service.a().toString());
            services.add(service instanceof AccountInfo ? ((AccountInfo) service).name() : "");
            services.add(service instanceof AccountInfo ? ((AccountInfo) service).label() : "");
        }
        return new ParcelledDescriptor(key, name, tags, services);
    }


    @Override
    public String getAccountType()
    {
        // The same i() value that writeToParcel writes, and that a rebuilt descriptor returns, as
        // its key.
        return descriptor.i();
    }


    @Override
    public g2.d_2 getDescriptor()
    {
        return descriptor;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This order must match the reads in CREATOR and readDescriptor: account name, key, name,
        // tags, then the service list.
        dest.writeString(accountId);
        dest.writeString(descriptor.i());
        dest.writeString(descriptor.name());
        dest.writeStringArray(descriptor.j());
        List<String> services = new ArrayList<>();
        for (Iterator<g2.e_2> it = descriptor.l(); it.hasNext(); )
        {
            g2.e_2 service = it.next();
            services.add(service.a().toString());
            services.add(service instanceof AccountInfo ? ((AccountInfo) service).name() : "");
            services.add(service instanceof AccountInfo ? ((AccountInfo) service).label() : "");
        }
        dest.writeStringList(services);
    }


    private static AttendeeWriter readDescriptor(Parcel source)
    {
        // Java evaluates these arguments left to right, so the four values are read in the order
        // writeToParcel wrote them.
        return new ParcelledDescriptor(source.readString(), source.readString(), source.createStringArray(), source.createStringArrayList());
    }


    /**
     * A descriptor of the given key, name, tags and services (URI, name and label of each, one after the other).
     */
    private static final class ParcelledDescriptor implements AttendeeWriter
    {
        private final String key;
        private final String name;
        private final String[] tags;
        private final List<String> services;


        ParcelledDescriptor(String key, String name, String[] tags, List<String> services)
        {
            this.key = key;
            this.name = name;
            this.tags = tags;
            this.services = services;
        }


        @Override
        public String key()
        {
            return key;
        }


        @Override
        public String[] tags()
        {
            return tags;
        }


        @Override
        public Iterator<AccountInfo> servers()
        {
            List<AccountInfo> result = new ArrayList<>();
            // Steps through whole triples only. Six entries give servers at indexes 0 and 3, while
            // with seven or eight entries the trailing partial group is skipped. URI.create throws
            // IllegalArgumentException if a stored URI string is malformed.
            for (int i = 0; i + 2 < services.size(); i += 3)
            {
                result.add(new ParcelledService(URI.create(services.get(i)), services.get(i + 1), services.get(i + 2)));
            }
            // A new list is built on each call, so each returned iterator starts from the first
            // server.
            return result.iterator();
        }


        @Override
        public Iterator<SettingEntry> settings()
        {
            // Settings are not part of the flat form, so a rebuilt descriptor always has none.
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
            return name;
        }
    }


    private static final class ParcelledService implements AccountInfo
    {
        private final URI uri;
        private final String name;
        private final String label;


        ParcelledService(URI uri, String name, String label)
        {
            this.uri = uri;
            this.name = name;
            this.label = label;
        }


        @Override
        public URI uri()
        {
            return uri;
        }


        @Override
        public KeyStoreProvider<KeyStore> trustStore()
        {
            // The trust store is not carried in the parcel, so every rebuilt service answers with
            // the system's.
            return TrustStores.systemTrustStore();
        }


        @Override
        public String label()
        {
            return label;
        }


        @Override
        public String name()
        {
            return name;
        }
    }


    public final static Creator<BasicAccount> CREATOR = new Creator<BasicAccount>()
    {
        @Override
        public BasicAccount createFromParcel(Parcel source)
        {
            // The account name is read before readDescriptor runs, matching writeToParcel, which
            // writes it first.
            return new BasicAccount(source.readString(), readDescriptor(source));
        }


        @Override
        public BasicAccount[] newArray(int size)
        {
            return new BasicAccount[size];
        }
    };
}
