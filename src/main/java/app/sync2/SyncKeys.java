/*
 * Defines the XML codecs for a stored subscription tree. Subscriptions hold accounts keyed by
 * Account, and each account holds authorities with their topic maps, a params map and an optional
 * transport URI. On reading, each Property's create supplies a new or reset entry, read fills it
 * from the element's attributes, and merge attaches each decoded child to its parent. On writing,
 * write emits the attributes and writeChildren passes each child entry to the reader under its
 * key. All codecs share the ScopeMarker scope.
 */
package app.sync2;

import ag.Context;
import ag.SerializeException;
import ag.Serializer;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.util.Base64;

import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xml.CodecRegistry;
import xml.QName;
import wf.Scope;
import xf.ExtendedProperty;
import xf.MapProperty;
import xf.Property;
import zf.BaseSettings;

public class SyncKeys {
  /**
   * All codecs below are registered under this one scope.
   */
  public static final Scope scope = ScopeMarker.instance;

  private static final QName nameKey = QName.of("name");
  private static final QName typeKey = QName.of("type");
  private static final QName clientIdKey = QName.of("client-id");
  private static final QName ttlKey = QName.of("ttl");
  private static final QName lastSubscribedKey = QName.of("last-subscribed");
  private static final QName clientTokenKey = QName.of("client-token");
  /**
   * The transport URI is decoded and encoded by the default ExtendedProperty codec.
   */
  private static final CodecRegistry<URI> subscribedTransportUriKey = CodecRegistry.withDefault(
      QName.of("subscribed-transport-uri"), ExtendedProperty.instance);

  @SuppressWarnings("unchecked")
  static final CodecRegistry<Map<CodecRegistry<?>, Object>> paramsKey = CodecRegistry.withDefault(
      QName.of("params"), new MapProperty(10));

  private static final CodecRegistry<TopicEntry> topicKey = CodecRegistry.withProperty(
      QName.of("topic"), new Property<TopicEntry>() {
        @Override
        public TopicEntry create(CodecRegistry<TopicEntry> root, TopicEntry existing,
                                 BaseSettings settings) {
          // An existing entry is reused with only clientToken reset; write omits a null token, so
          // without this reset a stale token would survive rereading an element that has none.
          if (existing != null) {
            existing.clientToken = null;
            return existing;
          }
          return new TopicEntry();
        }

        @Override
        public TopicEntry read(CodecRegistry<TopicEntry> root, TopicEntry value, QName name,
                               String content, BaseSettings settings) {
          if (name == nameKey)
            value.name = content;
          if (name == ttlKey)
            value.ttl = Integer.parseInt(content);
          if (name == lastSubscribedKey)
            value.lastSubscribed = Long.parseLong(content);
          if (name == clientTokenKey)
            value.clientToken = content;
          return value;
        }

        @Override
        public void write(CodecRegistry<TopicEntry> root, TopicEntry entry, Serializer.Writer writer,
                          Context context) throws SerializeException {
          writer.write(nameKey, entry.name, context);
          // ttl is an int written through Long.toString, so the text always fits back into the
          // parseInt call in read.
          writer.write(ttlKey, Long.toString(entry.ttl), context);
          writer.write(lastSubscribedKey, Long.toString(entry.lastSubscribed), context);
          if (entry.clientToken != null)
            writer.write(clientTokenKey, entry.clientToken, context);
        }

      }, scope);

  private static final CodecRegistry<AuthorityEntry> authorityKey = CodecRegistry.withProperty(
      QName.of("authority"), new Property<AuthorityEntry>() {
        @Override
        public AuthorityEntry create(CodecRegistry<AuthorityEntry> root, AuthorityEntry value,
                                     BaseSettings settings) {
          if (value != null) {
            // topics is reset to null so that merge creates a fresh map when the first topic
            // arrives.
            value.topics = null;
            return value;
          }
          return new AuthorityEntry();
        }

        @Override
        public <V> AuthorityEntry merge(CodecRegistry<AuthorityEntry> root, AuthorityEntry value,
                                        CodecRegistry<V> key, V attribute, BaseSettings settings) {
          if (key == topicKey) {
            if (value.topics == null)
              value.topics = new HashMap<>(16);
            TopicEntry entry = (TopicEntry)attribute;
            // Topics are keyed by name, so a later topic with the same name replaces the earlier
            // one.
            value.topics.put(entry.name, entry);
          }
          return value;
        }

        @Override
        public AuthorityEntry read(CodecRegistry<AuthorityEntry> root, AuthorityEntry value,
                                   QName name, String content, BaseSettings settings) {
          if (name == nameKey)
            value.name = content;
          return value;
        }

        @Override
        public void write(CodecRegistry<AuthorityEntry> root, AuthorityEntry value, Serializer.Writer writer,
                          Context context) throws SerializeException {
          writer.write(nameKey, value.name, context);
        }

        @Override
        public void writeChildren(CodecRegistry<AuthorityEntry> root, AuthorityEntry value,
                                  Serializer.Reader reader, Context context) throws SerializeException {
          // A null topic map writes no topic children.
          if (value.topics != null) {
            for (TopicEntry topic : value.topics.values()) {
              reader.read(topicKey, topic, context);
            }
          }
        }
      }, scope);

  private static final CodecRegistry<AccountEntry> accountKey = CodecRegistry.withProperty(
      QName.of("account"), new Property<AccountEntry>() {
        // Reused for writing each authority of an account
        private final AuthorityEntry authorityHolder = new AuthorityEntry();

        @Override
        public AccountEntry create(CodecRegistry<AccountEntry> root, AccountEntry value,
                                   BaseSettings settings) {
          if (value != null) {
            // Collections are cleared in place. name, type and clientId keep their old values
            // unless read overwrites them, so an element without client-id keeps the previous id.
            if (value.authorities != null)
              value.authorities.clear();
            if (value.params != null)
              value.params.clear();
            return value;
          }
          return new AccountEntry();
        }

        @Override
        public <V> AccountEntry merge(CodecRegistry<AccountEntry> root, AccountEntry value,
                                      CodecRegistry<V> key, V attribute, BaseSettings settings) {
          if (key == authorityKey) {
            if (value.authorities == null)
              value.authorities = new HashMap<>(6);
            AuthorityEntry entry = (AuthorityEntry)attribute;
            // Only the topic map is kept, keyed by authority name; the AuthorityEntry is also
            // recorded in the settings under authorityKey.
            value.authorities.put(entry.name, entry.topics);
            settings.put(authorityKey, entry);
          }
          // The first else pairs with the params null check and the second with the paramsKey
          // test, so the URI is taken only for keys other than paramsKey. Decoded params are
          // merged into an existing map, otherwise the decoded map is adopted as is.
          if (key == paramsKey)
            if (value.params != null)
              value.params.putAll((Map<CodecRegistry<?>, Object>)attribute);
            else
              value.params = (Map<CodecRegistry<?>, Object>)attribute;
          else if (key == subscribedTransportUriKey)
            value.transportUri = (URI)attribute;
          return value;
        }

        @Override
        public AccountEntry read(CodecRegistry<AccountEntry> root, AccountEntry value, QName name,
                                 String content, BaseSettings settings) {
          if (name == nameKey)
            value.name = content;
          if (name == typeKey)
            value.type = content;
          if (name == clientIdKey)
            value.clientId = content;
          return value;
        }

        @Override
        public void write(CodecRegistry<AccountEntry> root, AccountEntry entry, Serializer.Writer writer,
                          Context context) throws SerializeException {
          writer.write(nameKey, entry.name, context);
          writer.write(typeKey, entry.type, context);
          // Writing creates the client id on first save, so every written account element carries
          // one.
          writer.write(clientIdKey, entry.getOrCreateClientId(), context);
        }

        @Override
        public void writeChildren(CodecRegistry<AccountEntry> root, AccountEntry value,
                                  Serializer.Reader reader, Context context) throws SerializeException {
          if (value.authorities != null) {
            // Each authority name is written through the shared holder together with its topic
            // map; a null map writes no topics.
            for (String authority : value.authorities.keySet()) {
              authorityHolder.name = authority;
              authorityHolder.topics = value.authorities.get(authority);
              reader.read(authorityKey, authorityHolder, context);
            }
          }

          // Params and the transport URI follow the authorities and are skipped when null.
          if (value.params != null)
            reader.read(paramsKey, value.params, context);
          if (value.transportUri != null)
            reader.read(subscribedTransportUriKey, value.transportUri, context);
        }
      }, scope);

  public static final CodecRegistry<Map<Account, AccountEntry>> subscriptionsKey =
      CodecRegistry.withProperty(QName.of("subscriptions"),
          new Property<Map<Account, AccountEntry>>() {
            @Override
            public Map<Account, AccountEntry> create(CodecRegistry<Map<Account, AccountEntry>> root,
                                                     Map<Account, AccountEntry> value,
                                                     BaseSettings settings) {
              if (value != null) {
                // An existing map is cleared in place, so holders of the same map see the reloaded
                // contents.
                value.clear();
                return value;
              }
              return new HashMap<>(10);
            }

            @Override
            public <V> Map<Account, AccountEntry> merge(
                CodecRegistry<Map<Account, AccountEntry>> root, Map<Account, AccountEntry> value,
                CodecRegistry<V> key, V attribute, BaseSettings settings) {
              if (key == accountKey) {
                AccountEntry entry = (AccountEntry)attribute;
                // Keyed by a new Account built from name and type; a second account element with
                // the same pair replaces the first.
                value.put(new Account(entry.name, entry.type), entry);
              }
              return value;
            }

            @Override
            public void writeChildren(CodecRegistry<Map<Account, AccountEntry>> root,
                                      Map<Account, AccountEntry> value, Serializer.Reader reader,
                                      Context context) throws SerializeException {
              // A null map writes no account children.
              if (value != null) {
                for (AccountEntry entry : value.values()) {
                  reader.read(accountKey, entry, context);
                }
              }
            }
          }, scope);

  /**
   * Holds an authority only while it is being decoded or written; accounts store just its topic
   * map.
   */
  private static class AuthorityEntry {
    String name;
    Map<String, TopicEntry> topics;
  }

  public static class TopicEntry {
    public String name;
    public long lastSubscribed;
    public int ttl;
    public String clientToken;
    /**
     * Not read or written by the codecs here, so it is not persisted.
     */
    public boolean dirty = false;
  }

  public static class AccountEntry {
    String name;
    String type;
    private String clientId;
    private Map<String, Map<String, TopicEntry>> authorities;
    private Map<CodecRegistry<?>, Object> params;
    private URI transportUri;

    public AccountEntry() {
      // Starting with an empty map lets the authority helpers below work without null checks.
      this.authorities = new HashMap<>(8);
    }

    public AccountEntry(Account acc) {
      this.name = acc.name;
      this.type = acc.type;
      this.authorities = new HashMap<>(8);
    }

    public Account getAccount() {
      return new Account(name, type);
    }

    @SuppressLint("TrulyRandom")
    public String getOrCreateClientId() {
      // Generated once and then cached: 32 bytes from SecureRandom encoded as URL-safe Base64
      // without padding or line wraps, which gives 43 characters (256 bits at 6 bits per
      // character).
      if (clientId == null) {
        SecureRandom rand = new SecureRandom();
        byte[] seed = new byte[32];
        rand.nextBytes(seed);

        clientId = Base64.encodeToString(seed, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
      }
      return clientId;
    }

    /**
     * Returns an empty list when no authority holds the topic, and order follows HashMap iteration.
     */
    public List<String> findAuthoritiesForTopic(String topic) {
      List<String> result = new ArrayList<>(10);
      // Authorities whose topic map is null are skipped.
      for (String authority : authorities.keySet()) {
        Map<String, TopicEntry> entry = authorities.get(authority);
        if (entry != null && entry.containsKey(topic)) {
          result.add(authority);
        }
      }
      return result;
    }

    public Map<String, TopicEntry> getTopicsForAuthority(String authority) {
      // Returns the stored map itself, or null when the authority is unknown, so changes to it
      // affect this entry.
      return authorities.get(authority);
    }

    public void putTopics(String authority, Map<String, TopicEntry> entry) {
      // Stores the given map itself, replacing any map already held for that authority.
      authorities.put(authority, entry);
    }

    public void removeAuthority(String authority) {
      authorities.remove(authority);
    }

    public <T> T getParam(CodecRegistry<T> key) {
      if (params == null)
        return null;
      // The cast is unchecked; the stored type is whatever setParam or the params decoder put
      // under that key.
      return (T)params.get(key);
    }

    public <T> void setParam(CodecRegistry<T> key, T val) {
      // The params map is created on the first set, so getParam returns null until then.
      if (params == null)
        params = new HashMap<>(10);
      params.put(key, val);
    }

    public URI getTransportUri() {
      return transportUri;
    }

    public void setTransportUri(URI transportUri) {
      this.transportUri = transportUri;
    }
  }

}
