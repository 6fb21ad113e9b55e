package org.dmfs.webcal;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import calendar.CalendarAccess;
import calendar.sync.AttachmentCapabilities;

import feature.Feature;

import java.io.File;
import java.text.ParseException;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import filter.Filter;
import filter.Filters;

import logging.Logger;

import nullable.NullableValue;

import optional.Optional;

import org.dmfs.dav.resources.AbstractCalendarResource;

import xml.QName;

import webdav.DavProperty;
import webdav.DavResponse;
import webdav.HrefListProperty2;
import webdav.ResourceTypeProperty;
import webdav.SupportedCalendarComponentSetProperty;
import webdav.TextProperty;

import duration.DurationCalculator;

/**
 * Represents a webcal url of a server.
 *
 */
public class WebCalResource extends AbstractCalendarResource
{

    private final static String TAG = "WebCalResource";

    private Uri uri;

    private long sequence = -1;

    private long lastDownload = -1;

    private long lastHead = -1;

    private long expiryTime = -1;

    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    private long refreshRate = 60 * 60 * 1000L; // default refresh rate is one hour

    private Account account;

    private String displayName; // may be unset or empty

    private boolean managed = false;

    private String dataFile; // the file name to store the data

    private String serverEtag; // the etag as returned by the server

    private String fileEtag; // the etag of the saved data file

    private Integer color = null;

    private EnumSet<ComponentType> componentTypes = null;

    public static final Parcelable.Creator<WebCalResource> CREATOR = new Parcelable.Creator<WebCalResource>()
    {
        @Override
        public WebCalResource createFromParcel(Parcel p)
        {
            WebCalResource resource = new WebCalResource();
            resource.readFromParcel(p);
            return resource;
        }


        @Override
        public WebCalResource[] newArray(int size)
        {
            return new WebCalResource[size];
        }
    };

    /**
     * The order matters: readFromCursor reads these columns by index (0 = uri through 10 =
     * managed).
     */
    private final static String[] COLUMNS = { "uri", "data_file", "display_name", "data_file_etag", "last_download", "last_head", "expiry_time", "refresh_rate", "account_name",
            "account_type", "managed" };


    /**
     * Create an empty resource, used when restoring from a {@link Parcel}.
     */
    private WebCalResource()
    {
    }


    /**
     * Create a resource from a query result.
     *
     * @param context
     * @param cursor
     */
    private WebCalResource(Context context, Cursor cursor)
    {
        File cacheDir = context.getCacheDir();
        /*
         * create a directory to store the cached ICS files
         */
        File dataDir = new File(cacheDir, "webcals");
        if (!dataDir.exists())
        {
            dataDir.mkdirs();
        }
        readFromCursor(cursor);
    }


    /**
     * Create a new resource for the given URI.
     *
     * @param context
     * @param uri
     */
    private WebCalResource(Context context, Uri uri)
    {
        this.uri = uri;
        File cacheDir = context.getCacheDir();
        /*
         * create a directory to store the cached ICS files
         */
        File dataDir = new File(cacheDir, "webcals");
        if (!dataDir.exists())
        {
            dataDir.mkdirs();
        }
        this.dataFile = new File(dataDir, this.uri.toString().replaceAll("[:/?]", "_")).getAbsolutePath();
    }


    private WebCalResource(Context context, DavResponse response)
    {
        // Must run first, because the data file name below is derived from the uri it sets.
        readFromDavResource(response);
        if (uri == null)
        {
            throw new IllegalArgumentException("No webcal url found in response.");
        }
        File cacheDir = context.getCacheDir();
        /*
         * create a directory to store the cached ICS files
         */
        File dataDir = new File(cacheDir, "webcals");
        if (!dataDir.exists())
        {
            dataDir.mkdirs();
        }
        this.dataFile = new File(dataDir, uri.toString().replaceAll("[:/]", "_")).getAbsolutePath();
    }


    /**
     * Restore a Resource from the given URI. If there's no matching stored resource a new one is created for the URI.
     *
     * @param context
     * @param uri
     * @return
     */
    public static WebCalResource fromUri(Context context, Uri uri)
    {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("webcals", COLUMNS, "uri =?", new String[] { uri.toString() }, null, null, null);

        try
        {
            // Exactly one row counts as a match. No row or several rows fall through to a fresh
            // resource. The finally block still closes the cursor and database after this return.
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst())
            {
                /*
                 * we've found a matching resource
                 */
                return new WebCalResource(context, cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            db.close();
        }

        /*
         * There's no stored value just yet.
         */
        return new WebCalResource(context, uri);
    }


    public static WebCalResource fromDavResource(Context context, DavResponse response)
    {
        WebCalResource newResource = new WebCalResource(context, response);
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("webcals", COLUMNS, "uri =?", new String[] { newResource.uri.toString() }, null, null, null);

        try
        {
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst())
            {
                /*
                 * we've found a matching resource.
                 * 
                 * Replace the new resource with the old one but keep some values:
                 * 
                 * - display name (if it's empty reuse the old one) - refresh rate
                 * 
                 * XXX: When adding new properties to the resource modify this code to ensure old values aren't overwritten unintentionally.
                 */

                String displayName = newResource.displayName;
                // Keep the values from the DAV response before readFromCursor overwrites every
                // stored column.
                long refreshRate = newResource.refreshRate;
                newResource.readFromCursor(cursor);
                // A non-empty DAV display name wins; otherwise the stored name is kept.
                if (!TextUtils.isEmpty(displayName))
                {
                    newResource.displayName = displayName;
                }
                // The refresh rate always comes from the DAV response, or the one-hour default if
                // it reported none. Color and component types are not stored columns, so they also
                // stay as read from DAV.
                newResource.refreshRate = refreshRate;
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            db.close();
        }

        return newResource;
    }


    /**
     * Compute an expiry time. It first tries to use the value reported in the expiry-time property. If that isn't present it constructs the expiry time from the
     * last download time and the current refresh rate.
     *
     * @return the expiry time or -1 if there's no expiry time reported and also no last download time set.
     */
    private long computeExpiryTime()
    {
        // First try to use the value reported by the server, if it's present and valid.
        long expiryTime = this.expiryTime;
        // Zero or a negative value (-1 = unset) counts as "not reported". For example,
        // lastDownload 1,000,000 with the default rate gives 4,600,000.
        if (expiryTime <= 0)
        {
            // the server didn't report an expiry time
            if (lastDownload > 0)
            {
                // we have a valid download time -> use the downloaded time and the current refresh rate
                expiryTime = lastDownload + refreshRate;
            }
            else
            {
                // we have neither an expiry time nor a valid download time
                expiryTime = -1;
            }
        }
        return expiryTime;
    }


    private void readFromCursor(Cursor cursor)
    {
        uri = Uri.parse(cursor.getString(0));
        dataFile = cursor.getString(1);
        displayName = cursor.getString(2);
        fileEtag = cursor.getString(3);
        lastDownload = cursor.getLong(4);
        lastHead = cursor.getLong(5);
        expiryTime = cursor.getLong(6);
        refreshRate = cursor.getLong(7);
        // Index 10 is read before 8 and 9 only to keep the account handling below together; the
        // indices follow COLUMNS.
        managed = cursor.getInt(10) != 0;

        String account_name = cursor.getString(8);
        String account_type = cursor.getString(9);

        // An account is set only when both name and type are stored. Otherwise the field keeps its
        // previous value.
        if (account_name != null && account_type != null)
        {
            account = new Account(account_name, account_type);
        }
    }


    private void readFromDavResource(DavResponse response)
    {
        ResourceTypeProperty resourceTypes = (ResourceTypeProperty) response.getPropertyByName("resourcetype");
        // Accepted are a plain DAV collection, or a collection that is also marked as a
        // subscription. Anything else throws below.
        if (resourceTypes != null
                && (resourceTypes.hasProperty("DAV::collection") || (resourceTypes.hasProperty(":collection") && resourceTypes
                        .hasProperty("http://calendarserver.org/ns/:subscribed"))))
        {
            DavProperty source = response.getProperty("source", "http://calendarserver.org/ns/");
            if (source instanceof HrefListProperty2)
            {
                List<String> uris = ((HrefListProperty2) source).getHrefs();
                if (uris != null && uris.size() > 0)
                {
                    // Only the first href is used; any further ones are ignored.
                    String sourceUri = uris.get(0);
                    if (sourceUri.startsWith("webcal"))
                    {
                        sourceUri = "http" + sourceUri.substring(6); // replace webcal: with http:
                    }
                    uri = Uri.parse(sourceUri);
                    Logger.info(TAG, "got subscription uri " + uri);
                }
            }
            // and also the refresh rate
            DavProperty refreshRate = response.getProperty("refreshrate", "http://apple.com/ns/ical/");
            if (refreshRate instanceof TextProperty)
            {
                String refreshRateStr = ((TextProperty) refreshRate).getText();
                if (refreshRateStr != null)
                {
                    try
                    {
                        if (false)
                        {
                            // parse() may throw a ParseException without declaring it
                            throw (ParseException) null;
                        }
                        DurationCalculator calc = new DurationCalculator();
                        calc.parse(refreshRateStr);
                        // Only a positive duration replaces the refresh rate. Otherwise the
                        // current rate (default one hour) stays.
                        if (calc.sign > 0)
                        {
                            // set refresh rate:
                            this.refreshRate = calc.getMillis();
                            Logger.info(TAG, "storing refresh rate  " + refreshRateStr);
                        }
                        else
                        {
                            // ignore negative refresh rates:
                            Logger.info(TAG, "ignoring negative refresh reate " + refreshRateStr);
                        }
                    }
                    catch (ParseException e)
                    {
                        // ignore value
                        Logger.info(TAG, "could not parse duration " + refreshRateStr);
                    }
                }

            }

            // get display name
            DavProperty displayName = response.getPropertyByName("displayname");
            if (displayName instanceof TextProperty)
            {
                this.displayName = ((TextProperty) displayName).getText();
            }

            // if there's no display name create one from the uri
            if (TextUtils.isEmpty(this.displayName))
            {
                String path = uri.getPath();
                // Drops one trailing slash and takes the last path segment, so "/cal/work/" and
                // "/cal/work" both give "work".
                String dirname = path.substring(0, path.length() + (path.endsWith("/") ? -1 : 0));
                this.displayName = dirname.substring(dirname.lastIndexOf("/") + 1);
            }

            /* apply the calendar color as default color */
            DavProperty caldavCalendarColor = response.getProperty("calendar-color", "http://apple.com/ns/ical/");
            if (caldavCalendarColor instanceof TextProperty)
            {
                color = parseColor(((TextProperty) caldavCalendarColor).getText());
            }

            DavProperty supportedComponentSet = response.getProperty(SupportedCalendarComponentSetProperty.getPropertyName(), "urn:ietf:params:xml:ns:caldav");

            if (supportedComponentSet instanceof SupportedCalendarComponentSetProperty)
            {
                // reset component types:
                componentTypes = EnumSet.noneOf(ComponentType.class);
                for (String component : ((SupportedCalendarComponentSetProperty) supportedComponentSet).getComponents())
                {
                    try
                    {
                        // Try the exact enum name first, then the upper-cased name. Locale.ENGLISH
                        // keeps the case mapping independent of the device locale.
                        componentTypes.add(ComponentType.valueOf(component));
                    }
                    catch (IllegalArgumentException e)
                    {
                        try
                        {
                            // try uppercase:
                            componentTypes.add(ComponentType.valueOf(component.toUpperCase(Locale.ENGLISH)));
                        }
                        catch (IllegalArgumentException e2)
                        {
                            // ignore unknown types
                            Logger.debug(TAG, "unknown component type " + component);
                        }
                    }
                }
            }

            // Only resources read from a DAV response are marked managed.
            managed = true;
        }
        else
        {
            if (resourceTypes != null)
            {
                throw new IllegalArgumentException("not a valid subscription resource type in: " + TextUtils.join(" ", resourceTypes.getProperties()));
            }

            throw new IllegalArgumentException("no resource types have been reported");
        }
    }


    private Integer parseColor(String calendarColor)
    {
        if (calendarColor == null)
        {
            return null;
        }
        else
        {
            if (calendarColor.startsWith("#"))
            {
                calendarColor = calendarColor.substring(1);
            }
            try
            {
                // Parsing as long accepts eight hex digits above 0x7fffffff, and the cast keeps
                // the low 32 bits.
                int value = (int) Long.parseLong(calendarColor, 16);
                // With alpha present, "336699cc" gives 0x336699cc, which is shifted right by 8 to
                // 0x336699 and masked. Without it, "336699" is ORed directly. Both give
                // 0xff336699. The shift and mask bind before the OR.
                if (calendarColor.length() > 6) // contains an alpha component
                {
                    return value >> 8 & 0x00ffffff | 0xff000000; // use the 24 RGB bits and set alpha to 255
                }
                else
                {
                    return value | 0xff000000; // set alpha to 255
                }
            }
            catch (NumberFormatException e)
            {
                Logger.error(TAG, "error in color " + calendarColor);
                return null;
            }
        }
    }


    @Override
    public boolean hasCurrentUserPrivilege(QName name)
    {
        return false;
    }


    /**
     * Determine if the resource needs refresh. The first of the following checks that applies decides:
     * <ul>
     * <li>The local data file doesn't exist</li>
     * <li>A Server-Etag has been retrieved and doesn't match the Etag of the local data file</li>
     * <li>A sequence number has been set and is greater than the last download time</li>
     * <li>An expiry time has been set by the server and is lower than the current time</li>
     * <li>The current time is greater than the last download time plus the refresh rate.</li>
     * </ul>
     *
     * @return <code>true</code> if the resource needs to be refreshed, <code>false</code> otherwise.
     */
    boolean needsRefresh()
    {
        // The first rule that applies decides, so a missing file always forces a refresh whatever
        // the etags say.
        if (!new File(dataFile).isFile())
        {
            // data file doesn't exist -> refresh
            return true;
        }

        // When a server etag is known it alone decides; sequence and expiry are not looked at.
        if (serverEtag != null)
        {
            // we got a server etag when we explored this resource

            // -> match it with the etag of the file we got with the last download

            return !serverEtag.equals(fileEtag);
        }
        // the server didn't report a Server-ETag header

        // -> compare the sequence with the last download

        else if (sequence > 0)
        {
            // sequence number is set -> compare it
            return sequence > lastDownload;
        }

        long expiryTime = this.expiryTime;

        // Only a positive expiry counts. With lastDownload at -1 (never downloaded) the fallback
        // below is true for any plausible current time.
        if (expiryTime > 0)
        {
            return expiryTime < System.currentTimeMillis();
        }
        else
        {
            // nothing is set -> so check against refresh rate
            return lastDownload + refreshRate < System.currentTimeMillis();
        }

    }


    File getDataFile()
    {
        return new File(dataFile);
    }


    public String getFileEtag()
    {
        return fileEtag;
    }


    /**
     * Gets the last time the data has been downloaded.
     *
     * @return
     */
    long getLastDownload()
    {
        return lastDownload;
    }


    /**
     * Gets the last time we've checked this resource for changes
     *
     * @return
     */
    long getLastHead()
    {
        return lastHead;
    }


    /**
     * Whether this resource is managed or not.
     *
     * @return
     */
    public boolean isManaged()
    {
        return managed;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    public void save(Context context)
    {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues newValues = new ContentValues();

        newValues.put("uri", uri.toString());
        if (account != null)
        {
            newValues.put("account_name", account.name);
            newValues.put("account_type", account.type);
        }

        newValues.put("data_file", dataFile);

        newValues.put("display_name", displayName);

        newValues.put("data_file_etag", fileEtag);

        newValues.put("last_download", lastDownload); // needed to compute expiry time if the server doesn't report
        newValues.put("last_head", lastHead);

        newValues.put("expiry_time", expiryTime);
        newValues.put("refresh_rate", refreshRate);

        newValues.put("managed", managed ? 1 : 0);

        // If the insert conflicts with an existing row, SQLite deletes that row first. Columns not
        // put here (the account when null) are not carried over. sequence, serverEtag, color and
        // component types are not stored.
        db.insertWithOnConflict("webcals", null, newValues, SQLiteDatabase.CONFLICT_REPLACE);

        db.close();
    }


    @Override
    public boolean supportsComponent(ComponentType componentType)
    {
        // unless server reported something else it's "wildcard supported"
        return (componentTypes == null || componentTypes.size() == 0 || componentTypes.contains(componentType));
    }


    @Override
    public boolean isOnlyComponent(ComponentType componentType)
    {
        // True only when the server reported exactly one type and it is the given one.
        return (componentTypes != null && componentTypes.size() == 1 && supportsComponent(componentType));
    }


    @Override
    public String getCTag()
    {
        // Worked out before the branches but only used in the last one.
        long expiryTime = computeExpiryTime();
        if (serverEtag != null)
        {
            return serverEtag;
        }
        else if (sequence > 0)
        {
            return Long.toString(sequence);
        }
        else
        {
            // While the computed expiry is still in the future the tag is the download time. After
            // that it becomes the expiry time itself, or "-1" when neither is known. The tag
            // therefore changes once the data expires.
            return Long.toString(expiryTime > System.currentTimeMillis() ? lastDownload : expiryTime);
        }
    }


    @Override
    public Integer getColor()
    {
        return color;
    }


    @Override
    public Uri getUri()
    {
        return uri;
    }


    public String getDescription()
    {
        return null;
    }


    @Override
    public void setColor(int color)
    {
        this.color = color;
    }


    @Override
    public AttachmentCapabilities getCapabilities()
    {
        return new AttachmentCapabilities(null);
    }


    public Filter<Feature> getFeatureFilter()
    {
        return Filters.all();
    }


    @Override
    public void setDisplayName(String name)
    {
        this.displayName = name;
    }


    @Override
    public String getName()
    {
        return displayName;
    }


    @Override
    public String getPushTopic()
    {
        return null;
    }


    @Override
    public Optional<CalendarAccess> getOrigin()
    {
        return new NullableValue<CalendarAccess>(null);
    }


    public void setAccount(Account account)
    {
        this.account = account;
    }


    public void setRefreshRate(long refreshRate)
    {
        this.refreshRate = refreshRate;
    }


    void setSequence(long sequence)
    {
        this.sequence = sequence;
    }


    void setLastDownload(long lastDownload)
    {
        this.lastDownload = lastDownload;
    }


    void setFileEtag(String fileEtag)
    {
        this.fileEtag = fileEtag;
    }


    void setExpiryTime(long expiryTime)
    {
        this.expiryTime = expiryTime;
    }


    void setLastHead(long lastHead)
    {
        this.lastHead = lastHead;
    }


    void setServerEtag(String serverEtag)
    {
        this.serverEtag = serverEtag;
    }


    public void readFromParcel(Parcel p)
    {
        // The read order must match writeToParcel field for field. sequence, color and component
        // types are not parcelled, so a restored copy has their defaults.
        uri = p.readParcelable(getClass().getClassLoader());
        dataFile = p.readString();
        displayName = p.readString();
        serverEtag = p.readString();
        fileEtag = p.readString();

        lastDownload = p.readLong();
        lastHead = p.readLong();
        expiryTime = p.readLong();
        refreshRate = p.readLong();
        managed = p.readInt() != 0;
        String account_name = p.readString();
        String account_type = p.readString();

        // Account fields are written as nulls when there is no account. The account is rebuilt
        // only when both are present.
        if (account_name != null && account_type != null)
        {
            account = new Account(account_name, account_type);
        }

    }


    @Override
    public void writeToParcel(Parcel p, int flags)
    {
        p.writeParcelable(uri, flags);
        p.writeString(dataFile);
        p.writeString(displayName);
        p.writeString(serverEtag);
        p.writeString(fileEtag);

        p.writeLong(lastDownload);
        p.writeLong(lastHead);
        p.writeLong(expiryTime);
        p.writeLong(refreshRate);
        p.writeInt(managed ? 1 : 0);
        p.writeString(account != null ? account.name : null);
        p.writeString(account != null ? account.type : null);
    }
}
