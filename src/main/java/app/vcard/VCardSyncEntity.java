/*
 * Represents one contact card on a DAV server and maps its vCard properties to and from per-field
 * sync entities. Static tables, filled by initProperties() according to the settings flags, link
 * each local entry class and each vCard property name to a property class that is built by
 * reflection. getEntities() fetches and normalises the card once, then builds properties through
 * createProperty(); copyFrom() and addEntity() build them from a local contact instead. commit()
 * writes the properties back into the vCard and then deletes, creates or uploads the card on the
 * server, reporting the new etag to the source contact.
 */
package app.vcard;

import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import errors.AuthFailureException;

import logging.Logger;

import property.CalendarProperty;

import sync.CalendarSyncException;
import sync.SyncContext;
import sync.SyncSource;

import errors.VCardException;

import model.SyncEntity;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;

import contacts.AnniversarySource;
import contacts.BirthdaySource;
import contacts.CategorySource;
import contacts.ContainerEntity;
import contacts.DisplayNameSource;
import contacts.EmailSource;
import contacts.ImEntry;
import contacts.MemberSource;
import contacts.NicknameEntry;
import contacts.NoteEntry;
import contacts.OrganizationData;
import contacts.OrganizationEntry;
import contacts.PhoneEntry;
import contacts.PhoneticFirstNameEntry;
import contacts.PhoneticLastNameEntry;
import contacts.PhoneticMiddleNameEntry;
import contacts.PhotoData;
import contacts.PostalSource;
import contacts.RelatedNameSource;
import contacts.StructuredNameData;
import contacts.TitleData;
import contacts.UrlSource;

import app.sync.vcard.AnniversaryEntity;
import app.sync.vcard.BirthdayEntity;
import app.sync.vcard.CategoryEntity;
import app.sync.vcard.DisplayNameEntity;
import app.sync.vcard.EmailEntity;
import app.sync.vcard.ImEntity;
import app.sync.vcard.MemberEntity;
import app.sync.vcard.Nickname;
import app.sync.vcard.Note;
import app.sync.vcard.Organization;
import app.sync.vcard.PhoneEntity;
import app.sync.vcard.PhoneticFirstName;
import app.sync.vcard.PhoneticLastName;
import app.sync.vcard.PhoneticMiddleName;
import app.sync.vcard.Photo;
import app.sync.vcard.PostalEntity;
import app.sync.vcard.RelatedNameEntity;
import app.sync.vcard.Role;
import app.sync.vcard.StructuredName;
import app.sync.vcard.TitleEntity;
import app.sync.vcard.UrlEntity;

import settings.SyncSettings;

import app.draterix.sync.SyncAdapter;

import app.dav2.DavClient;

import util.CertificateParseException;
import util.CertificateUtils;

public class VCardSyncEntity implements ContainerEntity, SyncSource {

    /**
     * Maps a local entry class to the property class addEntity() builds from it; a second
     * registration for the same entry class overwrites the first, so PhoneEntry maps to
     * PhoneEntity once even though it is registered for both TEL and X-MS-TEL.
     */
    private static final Map<Class<? extends SyncEntity>, Class<? extends app.sync.vcard.SyncEntity>> propertyClassBySyncClass = new HashMap<Class<? extends SyncEntity>, Class<? extends app.sync.vcard.SyncEntity>>();
    /**
     * Maps a vCard property name to every property class that can parse it; createProperty() keeps
     * the first class whose constructor succeeds.
     */
    private static final Map<String, Set<Class<? extends app.sync.vcard.SyncEntity>>> propertyClassesByName = new HashMap<String, Set<Class<? extends app.sync.vcard.SyncEntity>>>();
    /**
     * Stays false when initProperties() returns early because settings are not ready, so each
     * constructor retries the registration.
     */
    private static boolean initialized = false;

    /**
     * Created on demand by getProperties() and set back to null by isReleasable() after a full
     * release.
     */
    private Set<app.sync.vcard.SyncEntity> properties;
    /**
     * Filled only for ImEntity properties, grouped by their getId().
     */
    private Map<String, Set<app.sync.vcard.SyncEntity>> multiValueProperties;
    /**
     * Keyed by upper-cased vCard group; a later property in the same group replaces an earlier
     * one, and it is the one that receives that group's label.
     */
    private Map<String, app.sync.vcard.SyncEntity> propertiesByName;
    /**
     * X-ABLABEL entries keyed by upper-cased group, collected while parsing and matched to
     * propertiesByName afterwards.
     */
    private Map<String, TextEntity> labelsByName;
    /**
     * Card UID, separate from href; commit() derives a new card's href from it.
     */
    private String uid;

    /**
     * The synchronisation state of this contact.
     */
    private int syncState = 5;

    /**
     * Local contact last passed to copyFrom(); commit() casts it to SyncSource to report etag
     * changes.
     */
    private ContainerEntity source = null;

    /**
     * Parsed or built card; null until getEntities() fetches it or commit() creates one, and reset
     * to null by isReleasable().
     */
    private VCard vcard = null;

    private final DavClient davClient;
    /**
     * Server location of the card; getId() and getUrl() both return it.
     */
    private String href = null;
    private String etag = null;
    /**
     * Set by copyFrom() or getEntities(); commit() returns early for groups.
     */
    private boolean isGroup = false;
    /**
     * Copied from the local contact, or set to a fixed value when a fetched card turns out to be a
     * group.
     */
    private String kind = null;

    /**
     * Set by {@link #markDeleted()}; a dirty card is deleted on the server on the next push.
     */
    private boolean dirty = false;

    static {
        // Runs when the class loads; if settings are not initialised yet, the constructors repeat
        // it later.
        initProperties();
        VCard.registerVCard();
    }

    /**
     * Throws IOException when origin is not a ContainerEntity; the contact's id becomes href.
     */
    public VCardSyncEntity(SyncEntity origin, DavClient davClient)
            throws Exception {
        if (!isCompatible(origin))
            throw new IOException("incompatible syncClass");
        if (!initialized)
            initProperties();
        this.href = ((ContainerEntity) origin).getId();
        this.davClient = davClient;
        // State 6 must be set before copyFrom(): getEntities() skips the server fetch in state
        // 6, so a card built from a local contact is never overwritten by remote data.
        this.syncState = 6;
        copyFrom(origin);
    }

    /**
     * Mirrors a server resource: flags is stored as the sync state, and the vCard itself is
     * fetched only later by getEntities().
     */
    public VCardSyncEntity(final DavClient davClient, final String href,
            final String etag, final int flags) {
        if (!initialized)
            initProperties();
        this.href = href;
        this.etag = etag;
        this.davClient = davClient;
        this.syncState = flags;
    }

    /**
     * BDAY and PHOTO depend on their own adapter flags, and everything from X-ANNIVERSARY onward
     * depends on SyncSettings.syncEnabled, so changing those flags after the first successful run
     * has no effect on the tables.
     */
    private static void initProperties() {
        if (!SyncSettings.initialized)
            return;
        registerProperty(PostalEntity.class, PostalSource.class, "ADR");
        if (SyncAdapter.syncBirthdays)
            registerProperty(BirthdayEntity.class, BirthdaySource.class, "BDAY");

        registerProperty(EmailEntity.class, EmailSource.class, "EMAIL");
        registerProperty(DisplayNameEntity.class, DisplayNameSource.class, "FN");
        registerProperty(StructuredName.class, StructuredNameData.class, "N");
        if (SyncAdapter.syncPhotos)
            registerProperty(Photo.class, PhotoData.class, "PHOTO");
        registerProperty(PhoneEntity.class, PhoneEntry.class, "TEL");
        registerProperty(PhoneEntity.class, PhoneEntry.class, "X-MS-TEL");
        registerProperty(MemberEntity.class, MemberSource.class, "MEMBER");
        registerProperty(MemberEntity.class, MemberSource.class,
                "X-ADDRESSBOOKSERVER-MEMBER");

        if (SyncSettings.syncEnabled) {
            registerProperty(AnniversaryEntity.class, AnniversarySource.class,
                    "X-ANNIVERSARY");
            registerProperty(AnniversaryEntity.class, AnniversarySource.class,
                    "ANNIVERSARY");
            registerProperty(Note.class, NoteEntry.class, "NOTE");
            registerProperty(Organization.class, OrganizationEntry.class, "ORG");
            registerProperty(Role.class, OrganizationData.class, "ROLE");
            registerProperty(TitleEntity.class, TitleData.class, "TITLE");
            registerProperty(UrlEntity.class, UrlSource.class, "URL");
            registerProperty(Nickname.class, NicknameEntry.class, "NICKNAME");
            registerProperty(CategoryEntity.class, CategorySource.class,
                    "CATEGORIES");

            registerProperty(ImEntity.class, ImEntry.class, "IMPP");
            registerProperty(ImEntity.class, ImEntry.class, "X-AIM");
            registerProperty(ImEntity.class, ImEntry.class, "X-GADUGADU");
            registerProperty(ImEntity.class, ImEntry.class, "X-GROUPWISE");
            registerProperty(ImEntity.class, ImEntry.class, "X-ICQ");
            registerProperty(ImEntity.class, ImEntry.class, "X-JABBER");
            registerProperty(ImEntity.class, ImEntry.class, "X-MSN");
            registerProperty(ImEntity.class, ImEntry.class, "X-SKYPE");
            registerProperty(ImEntity.class, ImEntry.class, "X-SKYPE-USERNAME");
            registerProperty(ImEntity.class, ImEntry.class, "X-TWITTER");
            registerProperty(ImEntity.class, ImEntry.class, "X-QQ");
            registerProperty(ImEntity.class, ImEntry.class, "X-YAHOO");

            registerProperty(PhoneticFirstName.class,
                    PhoneticFirstNameEntry.class, "X-PHONETIC-FIRST-NAME");
            registerProperty(PhoneticMiddleName.class,
                    PhoneticMiddleNameEntry.class, "X-PHONETIC-MIDDLE-NAME");
            registerProperty(PhoneticLastName.class,
                    PhoneticLastNameEntry.class, "X-PHONETIC-LAST-NAME");

            registerProperty(RelatedNameEntity.class, RelatedNameSource.class,
                    "X-ABRELATEDNAMES");
        }

        initialized = true;
    }

    /**
     * Fills both lookups used by addEntity() and createProperty(); names that share a class, such
     * as the dozen IM names, all point to ImEntity.
     */
    public static void registerProperty(
            Class<? extends app.sync.vcard.SyncEntity> clazz,
            Class<? extends SyncEntity> sync, String name) {
        propertyClassBySyncClass.put(sync, clazz);
        Set<Class<? extends app.sync.vcard.SyncEntity>> set = propertyClassesByName
                .get(name);
        if (set == null) {
            set = new HashSet<Class<? extends app.sync.vcard.SyncEntity>>();
            propertyClassesByName.put(name, set);
        }
        set.add(clazz);
    }

    /**
     * Groups IM properties by their sync id, so removeEntity() can mark all values sharing an
     * id at once.
     */
    private void addToMultiValue(final app.sync.vcard.SyncEntity property)
            throws Exception {
        if (this.multiValueProperties == null)
            this.multiValueProperties = new HashMap<String, Set<app.sync.vcard.SyncEntity>>();
        String name = property.getId();
        Set<app.sync.vcard.SyncEntity> set = this.multiValueProperties
                .get(name);
        if (set == null) {
            set = new HashSet<app.sync.vcard.SyncEntity>();
            this.multiValueProperties.put(name, set);
        }
        set.add(property);
    }

    /**
     * Normalises a card before upload: PRODID and REV (the current UTC time in RFC 2445 form) are
     * replaced every time, several CATEGORIES are merged, FN is derived when empty and N added
     * when missing. Both caught exception types end the method, so the steps after a failing one
     * are skipped.
     */
    private void ensureRequiredFields(VCard vcard) {

        try {
            vcard.replaceProperty(VCard.createEntity("", "PRODID",
                    "-//dmfs.org//mimedir.vcard//EN"));

            // REV
            Time time = new Time(Time.TIMEZONE_UTC);
            time.setToNow();
            vcard.replaceProperty(VCard.createEntity("", "REV", time.format2445()));

            // CATEGORIES
            Collection<CalendarProperty> props = vcard
                    .getProperties("CATEGORIES");
            // A single CATEGORIES is left as it is; only two or more are combined into one
            // property.
            if (props != null && props.size() > 1) {
                vcard.replaceProperty(VCard.createEntity("", "CATEGORIES", props));
            }

            // FN
            TextEntity propFN = (TextEntity) vcard.getProperty("FN");
            if (propFN == null || TextUtils.isEmpty(propFN.getText())) {
                Logger.warn("org.dmfs.vcardadapter.VCardAdapter", "adding FN");
                String fn = null;
                Collection<CalendarProperty> propsN = vcard
                        .getProperties("N");
                // The first non-empty N supplies FN, with its parts joined by spaces in the index
                // order 3, 1, 2, 0, 4.
                if (propsN != null) {
                    for (CalendarProperty property : propsN) {
                        StructuredTextEntity nameEntity = (StructuredTextEntity) property;
                        if (!nameEntity.isEmpty()) {
                            fn = CertificateUtils.formatName(
                                    nameEntity.getParts(), " ",
                                    3, 1, 2, 0, 4);
                            break;
                        }
                    }
                }
                Collection<CalendarProperty> propsORG = vcard
                        .getProperties("ORG");
                // ORG is used only when N gave no name; the loop keeps the first component of the
                // last ORG, and a non-empty result marks the card as shown by company.
                if (TextUtils.isEmpty(fn) && propsORG != null) {
                    for (CalendarProperty property : propsORG) {
                        StructuredTextEntity nameEntity = (StructuredTextEntity) property;
                        fn = nameEntity.getPart(0);
                    }
                    if (!TextUtils.isEmpty(fn))
                        vcard.replaceProperty(VCard.createEntity("", "X-ABSHOWAS",
                                "COMPANY"));
                }
                // FN is written even when no source was found, then as an empty string.
                vcard.replaceProperty(VCard.createEntity("", "FN",
                        fn == null ? "" : fn));
            }

            // N
            if (vcard.getProperties("N").size() == 0) {
                // A missing N is added with a single empty component.
                Logger.warn("org.dmfs.vcardadapter.VCardAdapter", "adding N");
                vcard.addProperty(VCard.createEntity("", "N",
                        new String[] { "" }));
            } else {
                Collection<CalendarProperty> propsN = vcard
                        .getProperties("N");
                for (CalendarProperty property : propsN) {
                    StructuredTextEntity nameEntity = (StructuredTextEntity) property;
                    // One N property for which m() is false is enough for X-ABSHOWAS to be passed
                    // to vcard.removeProperty().
                    if (!nameEntity.isEmpty()) {
                        vcard.removeProperty("X-ABSHOWAS");
                        break;
                    }
                }
            }
        } catch (CertificateParseException
                | VCardException ex) {
            // The exception is printed and swallowed, so commit() still uploads the card as far as
            // normalisation got.
            ex.printStackTrace();
        }

    }

    private Set<app.sync.vcard.SyncEntity> getProperties() {
        if (this.properties == null)
            this.properties = new HashSet<app.sync.vcard.SyncEntity>();
        return this.properties;
    }

    /**
     * Properties without a group are not indexed and so can never receive a label.
     */
    private void putPropertyByName(final String group,
            final app.sync.vcard.SyncEntity property) {
        if (!TextUtils.isEmpty(group)) {
            if (propertiesByName == null)
                propertiesByName = new HashMap<String, app.sync.vcard.SyncEntity>();
            propertiesByName.put(group.toUpperCase(), property);
        }
    }

    private void putLabel(final String group, final TextEntity property) {
        if (!TextUtils.isEmpty(group)) {
            if (labelsByName == null)
                labelsByName = new HashMap<String, TextEntity>();
            labelsByName.put(group.toUpperCase(), property);
        }
    }

    /**
     * Linear scan over the properties already built; returns null when none reports the same
     * entity.
     */
    @Override
    public SyncEntity findMatching(SyncEntity subEntity) throws Exception {
        for (SyncEntity part : getProperties())
            if (part.isSameEntity(subEntity))
                return part;
        return null;
    }

    /**
     * Only sets the flag; commit() performs the delete on its next run.
     */
    public void markDeleted() {
        this.dirty = true;
    }

    /**
     * Picks a registered entry class that subEntity is an instance of and builds the mapped
     * property through its constructor taking one SyncEntity. A failure is printed and the loop
     * moves on to the next registered class; null is returned when no class matches or all fail.
     * HashMap key order is unspecified, so if subEntity is an instance of several registered
     * classes the chosen one is not fixed.
     */
    @Override
    public SyncEntity addEntity(SyncEntity subEntity) {
        for (Class<? extends SyncEntity> clazz : propertyClassBySyncClass
                .keySet()) {
            try {
                if (clazz.isInstance(subEntity)) {
                    Class<? extends app.sync.vcard.SyncEntity> propertyClass = propertyClassBySyncClass
                            .get(clazz);
                    Constructor<? extends app.sync.vcard.SyncEntity> constructor = propertyClass
                            .getConstructor(SyncEntity.class);
                    app.sync.vcard.SyncEntity entity = constructor
                            .newInstance(subEntity);
                    getProperties().add(entity);
                    if (entity instanceof ImEntity)
                        addToMultiValue(entity);
                    return entity;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Accepts only 0 and 1: 1 passes, 3 fails because bit 2 lies outside the mask.
     */
    @Override
    public boolean supportsFlags(int flags) {
        return (flags & 1) == flags;
    }

    @Override
    public void onEtagUpdated(String id, String etag) {
    }

    /**
     * Same card means a compatible container with the same href; two cards with null href count as
     * the same, since TextUtils.equals() treats two nulls as equal.
     */
    @Override
    public boolean isSameEntity(SyncEntity other) throws Exception {
        return isCompatible(other)
                && TextUtils.equals(getId(), other.getId());
    }

    /**
     * Replaces this card's content with the contact's: getEntities() first loads the current
     * properties (fetching from the server unless in state 6) so each can be marked deleted, then
     * every child is added as a new property. Marked properties stay in the set and still reach
     * writeTo() in commit(). Throws a plain Exception for a non-container.
     */
    @Override
    public void copyFrom(SyncEntity subEntity) throws Exception {
        if (!isCompatible(subEntity))
            throw new Exception("incompatible entity");
        SyncEntity[] props = getEntities();
        for (SyncEntity part : props)
            ((app.sync.vcard.SyncEntity) part).markDeleted();
        ContainerEntity container = (ContainerEntity) subEntity;
        SyncEntity[] children = container.getChildren();
        for (SyncEntity part : children)
            addEntity(part);
        this.source = container;
        this.uid = container.getUid();
        this.isGroup = container.isGroup();
        this.kind = container.getKind();
    }

    @Override
    public String getUrl() {
        return this.href;
    }

    @Override
    public String getKind() {
        return kind;
    }

    @Override
    public String getEtag() {
        return this.etag;
    }

    @Override
    public boolean isReleasable() {
        boolean isSynced = true;
        Set<app.sync.vcard.SyncEntity> props = getProperties();
        // The compound &= still calls isReleasable() on every property even after one returns
        // false.
        for (SyncEntity part : props)
            isSynced &= part.isReleasable();
        // Dropping the card and properties frees them. The next getEntities() fetches again when
        // href is set and the state is not 6.
        if (isSynced) {
            this.vcard = null;
            if (this.properties != null) {
                getProperties().clear();
                this.properties = null;
            }
        }
        return isSynced;
    }

    /**
     * Groups skip all work and return isLocalOnly(), which is false. Otherwise a flagged card is
     * deleted; outside state 4 the properties are written into the vCard, then a new card (state 6
     * with no href) is created or a changed one uploaded. Returns whether anything changed.
     */
    @Override
    public boolean commit(SyncContext permitted) throws Exception {
        // If this starts true and the state is not 4, the method returns at the delete; in state 4
        // the write block is skipped. So inside that block it starts false and reflects only
        // writeTo() results.
        boolean dirty = this.dirty;
        if (isGroup)
            return isLocalOnly();
        // After the delete, the state is 4 and the field is cleared, so any later commit() does
        // nothing and returns false.
        if (dirty && syncState != 4) {
            davClient.deleteCard(href);
            this.dirty = false;
            syncState = 4;
            return true;
        }

        if (syncState != 4) {
            if (vcard == null) {
                // The VCard gets flags 0x1d, or 0x9d when extended vCards are enabled.
                vcard = new VCard((SyncAdapter.extendedVCard ? 128 : 0) | 0x1d);
            }
            Set<app.sync.vcard.SyncEntity> props = getProperties();
            // |= so every property is written even after one reports a change.
            for (SyncEntity part : props)
                dirty |= ((app.sync.vcard.SyncEntity) part).writeTo(vcard);

            if ((syncState == 6)
                    && TextUtils.isEmpty(href)) {
                ensureRequiredFields(vcard);
                // The href is built from the uid set in copyFrom() plus ".vcf", passed through
                // toSafeUri().
                this.href = davClient.toSafeUri(uid + ".vcf");
                // Up to three addCard() attempts. Network, timeout and SSL errors retry until the
                // count reaches zero and are then rethrown; auth failures are wrapped and thrown
                // at once; other errors are logged and wrapped on the last try. A null or empty
                // etag also counts as a failed attempt. Example: two timeouts then success leave
                // retries at 0 with isSynced true, so the loop ends without throwing.
                int retries = 3;
                boolean isSynced = false;
                // The uploaded card carries the same uid its href was built from.
                vcard.replaceProperty(VCard.createEntity("", "UID", uid));
                do {
                    try {
                        retries -= 1;
                        etag = davClient.addCard(this.href, vcard);
                        Logger.info("org.dmfs.vcardadapter.VCardAdapter", "new etag:" + etag);
                        if (etag == null || etag.length() <= 0) {
                            isSynced = false;
                        } else
                            isSynced = true;
                    } catch (ConnectTimeoutException ex) {
                        if (retries <= 0)
                            throw ex;
                    } catch (final UnknownHostException ex) {
                        if (retries <= 0)
                            throw ex;
                    } catch (final SocketTimeoutException ex) {
                        if (retries <= 0)
                            throw ex;
                    } catch (final SocketException ex) {
                        if (retries <= 0)
                            throw ex;
                    } catch (final SSLProtocolException ex) {
                        if (retries <= 0)
                            throw ex;
                    } catch (final SSLException ex) {
                        if (retries <= 0)
                            throw ex;
                    } catch (final AuthFailureException ex) {
                        throw (Exception) new Exception(
                                "something went terribly wrong!")
                                        .initCause(ex);
                    } catch (final Exception ex) {
                        Logger.info("org.dmfs.vcardadapter.VCardAdapter", ex.toString());
                        if (retries <= 0)
                            throw (Exception) new Exception(
                                    "could not upload new resource")
                                            .initCause(ex);
                    }
                } while (retries > 0 && !isSynced);
                // Three attempts without an etag end in an exception. An etag equal to the marker
                // string counts as uploaded but aborts the sync context, and the state still
                // becomes 1.
                if (!isSynced)
                    throw new Exception("could not upload new resource");
                else if ("no etag returned".equals(etag))
                    permitted.abort();
                syncState = 1;
                // Forces onEtagUpdated() below so the source learns the new href and etag.
                dirty = true;
            } else if (dirty) {
                ensureRequiredFields(vcard);
                // The previous etag goes up with the card and the server's new etag replaces it.
                etag = davClient.uploadCard(href, etag, vcard);
                syncState = 1;
            }

            // The source is told only when something changed, under getId(), which is now the
            // href.
            if (dirty && source != null)
                ((SyncSource) source).onEtagUpdated(getId(), etag);
        }
        return dirty;
    }

    /**
     * Only properties held by this card are marked; for an IM property every property sharing its
     * id is marked as well.
     */
    @Override
    public void removeEntity(SyncEntity subEntity) throws Exception {
        Set<app.sync.vcard.SyncEntity> entities = getProperties();
        if (entities.contains(subEntity)) {
            ((app.sync.vcard.SyncEntity) subEntity).markDeleted();
            if (multiValueProperties != null) {
                String name = subEntity.getId();
                Set<app.sync.vcard.SyncEntity> set = multiValueProperties
                        .get(name);
                if (set != null) {
                    for (app.sync.vcard.SyncEntity entity : set)
                        entity.markDeleted();
                }
            }
        }
    }

    @Override
    public int getState() {
        return syncState;
    }

    /**
     * Requires state 1, the same card and an equal etag; the && order means the ContainerEntity
     * cast runs only after isSameEntity() has confirmed compatibility.
     */
    @Override
    public boolean isUpToDate(SyncEntity source) throws Exception {
        return source.getState() == 1
                && isSameEntity(source)
                && TextUtils.equals(etag, ((ContainerEntity) source).getEtag());
    }

    @Override
    public String getId() {
        return href;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public SyncEntity[] getChildren()
            throws Exception {
        return getEntities();
    }

    /**
     * Returns null for every group.
     */
    @Override
    public String getProperty(final String group) {
        return null;
    }

    /**
     * Fetches and parses the card only once (vcard null), never in state 6 and never without an
     * href; a null fetch throws CalendarSyncException. It then fills the etag from the label, adds
     * a random UID if missing, detects groups, drops FN for company cards, splits comma-joined
     * CATEGORIES, builds the properties and applies labels by group. Later calls just return the
     * cached properties.
     */
    @Override
    public SyncEntity[] getEntities()
            throws Exception {
        if (vcard == null && syncState != 6
                && !TextUtils.isEmpty(href)) {
            if ((vcard = davClient.fetchCard(href)) == null) {
                Logger.debug("org.dmfs.vcardadapter.VCardAdapter",
                        "no vCard data returned for: " + href);
                throw new CalendarSyncException(
                        "no vCard data returned for: " + href);
            }
            // Only a card created without an etag, such as the empty one from
            // VCardSource.findMatching(), takes it from vcard.getLabel().
            if (TextUtils.isEmpty(etag))
                etag = vcard.getLabel();
            // make sure UID exists!
            if (vcard.getProperty("UID") == null) {
                Logger.warn("org.dmfs.vcardadapter.VCardAdapter",
                        "VCard has no uid! Adding one right now.");
                vcard.addProperty(VCard.createEntity("", "UID",
                        UUID.randomUUID().toString()));
            }
            TextEntity xKindProp = (TextEntity) vcard
                    .getProperty("X-ADDRESSBOOKSERVER-KIND");
            TextEntity kind = (TextEntity) vcard.getProperty("KIND");
            // KIND or X-ADDRESSBOOKSERVER-KIND equal to "group", ignoring case, makes this a
            // group, which commit() then never writes.
            isGroup = (xKindProp != null
                    && "group".equalsIgnoreCase(xKindProp.getText()))
                    || (kind != null && "group".equalsIgnoreCase(kind.getText()));
            if (isGroup) {
                this.kind = "apple";
            }

            // Company contact when any X-ABSHOWAS is COMPANY, KIND is ORG, or an ORG exists while
            // N is missing or empty; FN is then removed, but only when syncEnabled.
            boolean compatible = false;
            for (CalendarProperty property : vcard
                    .getProperties("X-ABSHOWAS"))
                compatible |= "COMPANY".equalsIgnoreCase(
                        ((TextEntity) property).getText());

            compatible |= (kind != null && "ORG"
                    .equalsIgnoreCase(kind.getText()));

            if (vcard.getProperties("ORG").size() > 0) {
                CalendarProperty entityNameFormatted = vcard
                        .getProperty("N");
                compatible |= entityNameFormatted == null
                        || ((StructuredTextEntity) entityNameFormatted)
                                .isEmpty();
            }
            if (compatible && SyncSettings.syncEnabled) {
                Logger.info("org.dmfs.vcardadapter.VCardAdapter", "is company contact");
                vcard.removeProperty("FN");
            }

            if (SyncSettings.syncEnabled) {
                // The loop walks a copy, so removing and adding CATEGORIES on the card does not
                // change the collection being iterated.
                HashSet<CalendarProperty> categories = new HashSet<CalendarProperty>(
                        vcard.getProperties("CATEGORIES"));
                for (CalendarProperty entry : categories) {
                    TextListEntity[] entries = ((TextListEntity) entry).getEntities(",");
                    // An entry with no parts, or a single part whose first value is missing or
                    // empty, is dropped outright.
                    if (entries == null || entries.length == 0 || (entries.length == 1 && (entries[0]
                            .getValues(",").length == 0
                            || TextUtils
                                    .isEmpty(entries[0].getValues(",")[0])))) {
                        vcard.removeProperty(entry);
                        continue;
                    }
                    // Several parts are replaced by one property each, skipping empty ones; a
                    // single non-empty part stays as it is.
                    if (entries.length > 1) {
                        vcard.removeProperty(entry);
                        Logger.info("org.dmfs.vcardadapter.VCardAdapter",
                                "removing " + entry.toString());
                        for (TextListEntity newEntry : entries) {
                            if (newEntry.getValues(",").length == 0
                                    || TextUtils.isEmpty(
                                            newEntry.getValues(",")[0])) {
                                Logger.info("org.dmfs.vcardadapter.VCardAdapter",
                                        "not adding empty category");
                                continue;
                            }
                            vcard.addProperty(newEntry);
                            Logger.info("org.dmfs.vcardadapter.VCardAdapter",
                                    "adding " + newEntry.toString());
                        }
                    }
                }
            }

            try {
                // A UID that is not a TextEntity leaves uid unchanged, since the exception is
                // ignored.
                uid = ((TextEntity) vcard.getProperty("UID")).getText();
            } catch (Exception ex) {
            }
            // Labels are collected during this pass, so they can only be matched to properties
            // after it finishes; the return values are not used here.
            for (final CalendarProperty entity : vcard.getProperties())
                createProperty(entity);
            // Each label goes to the property indexed under the same group; a label with no such
            // property is ignored.
            if (labelsByName != null && propertiesByName != null) {
                for (String group : labelsByName.keySet()) {
                    TextEntity labelEntry = labelsByName.get(group);
                    app.sync.vcard.SyncEntity property = propertiesByName
                            .get(group);
                    if (property != null)
                        property.readLabel(labelEntry);
                }
            }
        }
        return getProperties().toArray(new SyncEntity[] {});
    }

    @Override
    public boolean hasFlags(int flags) {
        // Accepts any combination of bits 1 and 4: 5 passes, 2 fails.
        return (flags & 5) == flags;
    }

    @Override
    public void preload(List<SyncEntity> subEntities) {
    }

    /**
     * getEntities() runs first so a card not yet fetched learns whether it is a group; this may
     * reach the server.
     */
    @Override
    public boolean isGroup() throws Exception {
        getEntities();
        return this.isGroup;
    }

    public boolean isLocalOnly() {
        return false;
    }

    /**
     * PHOTO is built directly with the client's download method, whatever the syncPhotos setting,
     * because this branch does not consult the tables. Other names use propertyClassesByName, and
     * the first class whose CalendarProperty constructor succeeds is kept. Unregistered names
     * return null.
     */
    public SyncEntity createProperty(final CalendarProperty entity) {
        if (entity.getName().equals("PHOTO")) {
            try {
                app.sync.vcard.SyncEntity property = new Photo(entity,
                        davClient::download);
                getProperties().add(property);
                putPropertyByName(entity.getGroup(), property);
                return property;
            } catch (Exception ex) {
                Logger.error("org.dmfs.vcardadapter.VCardAdapter", "unable to read entity", ex);
                return null;
            }
        } else {
            String name = entity.getName();
            // X-ABLABEL text entries are stored as labels and, with no class registered for that
            // name, produce no property.
            if (entity instanceof TextEntity
                    && TextUtils.equals(name, "X-ABLABEL"))
                putLabel(entity.getGroup(), (TextEntity) entity);
            Set<Class<? extends app.sync.vcard.SyncEntity>> propertyClasses = propertyClassesByName
                    .get(name);
            if (propertyClasses != null) {
                for (Class<? extends app.sync.vcard.SyncEntity> clazz : propertyClasses) {
                    try {
                        Constructor<? extends app.sync.vcard.SyncEntity> propertyConstructor = clazz
                                .getConstructor(CalendarProperty.class);
                        app.sync.vcard.SyncEntity property = propertyConstructor
                                .newInstance(entity);
                        getProperties().add(property);
                        if (property instanceof ImEntity)
                            addToMultiValue(property);
                        putPropertyByName(entity.getGroup(), property);
                        return property;
                    } catch (Exception ex) {
                        Logger.error("org.dmfs.vcardadapter.VCardAdapter",
                                "unable to read entity", ex);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Any ContainerEntity qualifies; the first constructor, copyFrom() and isSameEntity() all rely
     * on this check.
     */
    protected boolean isCompatible(final SyncEntity fromEntity) {
        return ContainerEntity.class.isInstance(fromEntity);
    }

}
