/*
 * Holds one CalDAV calendar collection as read from a server response: its URI, name, color,
 * component types, privileges, push and add-member endpoints and a ctag or sync token. One
 * constructor parses a DavResponse and records the CalendarAccess it came from. The other reads
 * typed properties from a DavResource together with attachment capabilities built from the DAV
 * options. The object travels between components as a Parcelable, through writeToParcel,
 * readFromParcel and CREATOR. Equality and hashing use a normalised form of the URI, not the other
 * fields.
 */
package org.dmfs.dav.resources;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import addmember.UriProperties;

import calendar.sync.AttachmentCapabilities;

import acl.AddressDataProperties;

import caldav.DavProperties;

import calendar.CalendarAccess;

import app.dav.DavOptions;

import components.ComponentProperties;

import davresponse.DavResource;
import davresponse.WebDavProperties;

import logging.Logger;

import optional.Optional;
import optional.OptionalValue;

import push.CalendarExtensions;
import push.PushSubscription;

import resourceid.ResourceIdProperties;

import resourceinfo.ResourceProperties;

import sync2.SyncNames;

import urlmodel.UrlParts;

import urlpaths.BaseKey;
import urlpaths.PathKey;

import urls.UrlKey;
import urls.UrlParser;
import urls.UrlString;

import urltext.Defaults;
import urltext.ParsedUrl;

import webdav.CurrentUserPrivilegeSetProperty;
import webdav.DavProperty;
import webdav.DavResponse;
import webdav.SupportedCalendarComponentSetProperty;
import webdav.TextProperty;

import xml.QName;

import java.net.URI;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;


public class CalDavCalendarResource extends AbstractCalendarResource implements PrivilegeSupport
{
  private String resourceId;
  private URI pushSubscribeUri;
  private URI addMemberUri;
  private Uri uri;
  /**
   * Filled only from the DavResource path and from parcels; hasCurrentUserPrivilege reads it.
   */
  private Set<QName> currentUserPrivileges;
  /**
   * Null or empty means supportsPrivilege treats every privilege as supported.
   */
  private Set<QName> supportedPrivileges;
  /**
   * Null or empty means supportsComponent accepts every component type.
   */
  private EnumSet<ComponentType> componentTypes;
  private Integer color;
  private String displayName;
  /**
   * Holds the sync token, or the ctag when the token is missing or shorter than two characters;
   * getCTag returns it.
   */
  private String description;
  private Map<URI, PushSubscription> extraProperties;
  /**
   * Set only by the DavResponse constructor; parcels and the DavResource constructor leave it
   * null.
   */
  private CalendarAccess origin = null;
  private AttachmentCapabilities session;

  private String pushTopic;

  /**
   * Used only by CREATOR, which fills the fields through readFromParcel.
   */
  private CalDavCalendarResource()
  {
  }


  public CalDavCalendarResource(DavResponse response, CalendarAccess origin)
  {
    initFromProperties(response);
    this.origin = origin;
  }


  public CalDavCalendarResource(DavResource response, DavOptions davSession)
  {
    this.session = new AttachmentCapabilities(response, davSession);
    initFromResponse(response);
  }


  /**
   * Reads each property by name and keeps it only when it has the expected type; any other type
   * leaves the field unset.
   */
  private void initFromProperties(DavResponse response)
  {
    // fall back to last path segment if name is empty
    String uriString = response.getHref().toString();
    // A trailing slash is forced so that relative add-member references resolve inside the
    // collection.
    this.uri = Uri.parse(uriString.endsWith("/") ? uriString : uriString + "/");
    DavProperty name = response.getPropertyByName("displayname");
    if (name instanceof TextProperty)
    {
      this.displayName = ((TextProperty) name).getText();
    }

    if (TextUtils.isEmpty(this.displayName))
    {
      String path = uri.getPath();
      // Drops one trailing slash and keeps the last segment. For example, path "/cal/home/"
      // becomes "/cal/home" and then the display name "home".
      path = path.substring(0, path.length() + (path.endsWith("/") ? -1 : 0));
      this.displayName = path.substring(path.lastIndexOf("/") + 1);
    }

    DavProperty color = response.getProperty("calendar-color", "http://apple.com/ns/ical/");
    if (color instanceof TextProperty)
    {
      this.color = parseColor(((TextProperty) color).getText());
    }
    DavProperty supportedComponents = response.getProperty(SupportedCalendarComponentSetProperty.getPropertyName(), "urn:ietf:params:xml:ns:caldav");
    if (supportedComponents instanceof SupportedCalendarComponentSetProperty)
    {

      componentTypes = EnumSet.noneOf(ComponentType.class);
      for (String component : ((SupportedCalendarComponentSetProperty) supportedComponents).getComponents())
      {
        try
        {
          // Tries the name as given, then in upper case, so "vevent" maps to VEVENT; names outside
          // the enum are only logged.
          componentTypes.add(ComponentType.valueOf(component));
        }
        catch (IllegalArgumentException e)
        {
          // retry with the upper case name
          try
          {
            componentTypes.add(ComponentType.valueOf(component.toUpperCase(Locale.ENGLISH)));
          }
          catch (IllegalArgumentException e1)
          {
            Logger.debug("CalDavCalendarResource", "unknown component type " + component);
          }
        }
      }
    }
    DavProperty privileges = response.getProperty(CurrentUserPrivilegeSetProperty.getPropertyName(), "DAV:");
    if (privileges instanceof CurrentUserPrivilegeSetProperty)
    {
      // The current-user privilege set from the response fills supportedPrivileges here, all in
      // the "DAV:" namespace.
      this.supportedPrivileges = new HashSet<QName>(16);
      for (String privilege : ((CurrentUserPrivilegeSetProperty) privileges).getPrivileges())
      {
        try
        {
          this.supportedPrivileges.add(QName.of("DAV:", privilege));
        }
        catch (IllegalArgumentException e)
        {
          Logger.warn("CalDavCalendarResource", "ignoring unknown privilege " + privilege);
        }
      }
    }
    // optional add-member property
    DavProperty addMemberProperty = response.getPropertyByName("add-member");
    if (addMemberProperty instanceof TextProperty)
    {
      TextProperty addMemberProperty2 = (TextProperty)addMemberProperty;
      String addMemberString = addMemberProperty2.isBlank() ? "" : addMemberProperty2.getText();
      if (!TextUtils.isEmpty(addMemberString)) {
        // Resolved against the collection URI, so a relative value such as "add/" becomes
        // "<collection>/add/".
        this.addMemberUri = URI.create(uri.toString()).resolve(addMemberString);
        Logger.info("CalDavCalendarResource", "got add-member uri: " + this.addMemberUri.toASCIIString());
      }
    }
    DavProperty resourceIdProperty = response.getPropertyByName("resource-id");
    if (resourceIdProperty instanceof TextProperty)
    {
      TextProperty resourceIdText = (TextProperty)resourceIdProperty;
      if (!resourceIdText.isBlank())
      {
        this.resourceId = resourceIdText.getText();
      }
    }
    DavProperty pushTopicProperty = response.getPropertyByName("push-topic");
    if (pushTopicProperty instanceof TextProperty)
    {
      this.pushTopic = ((TextProperty) pushTopicProperty).getText();
      Logger.info("CalDavCalendarResource", "push-topic " + this.pushTopic);
    }
    DavProperty pushSubsribeUriProperty = response.getPropertyByName("push-subscribe-url");
    if (pushSubsribeUriProperty instanceof TextProperty)
    {
      // Unlike add-member, this value is used as given, without resolving against the collection
      // URI.
      this.pushSubscribeUri = URI.create(((TextProperty) pushSubsribeUriProperty).getText());
      Logger.info("CalDavCalendarResource", "select gateway " + pushSubscribeUri);
    }
  }


  /**
   * Fills the fields from typed DavResource properties; a response carrying any status code other
   * than -1 is rejected.
   */
  private void initFromResponse(DavResource response) {
    if (response.getStatusCode() != -1)
    {
      throw new IllegalArgumentException("Can create resource from error response");
    }

    // fall back to last path segment if name is empty
    String uriString = response.getHref().toString();
    this.uri = Uri.parse(uriString.endsWith("/") ? uriString : uriString + "/");

    displayName = response.getProperty(WebDavProperties.ContactsPropertySet.displayName);

    if (TextUtils.isEmpty(displayName))
    {
      String path = uri.getPath();
      path = path.substring(0, path.length() + (path.endsWith("/") ? -1 : 0));
      displayName = path.substring(path.lastIndexOf("/") + 1);
    }

    color = response.getProperty(DavProperties.CalendarProperties.calendarColorProperty);

    this.currentUserPrivileges = response.getProperty(AddressDataProperties.AddressDataInfo.currentUserPrivileges);

    description = response.getProperty(SyncNames.SyncTokenName.syncToken);

    // A sync token shorter than two characters, or none at all, is replaced by the ctag.
    if (description == null || description.length() < 2)
    {
      description = response.getProperty(DavProperties.CalendarProperties.ctagProperty);
    }
    Set<String> components = (Set<String>) response.getProperty(ComponentProperties.SupportedComponents.componentTypes);

    if (components != null)
    {
      componentTypes = EnumSet.noneOf(ComponentType.class);

      for (String component : components)
      {
        // Null entries in the component set are skipped before the enum lookup.
        if (component == null)
          continue;
        try
        {
          componentTypes.add(ComponentType.valueOf(component));
        }
        catch (IllegalArgumentException e)
        {
          // retry with the upper case name
          try
          {
            componentTypes.add(ComponentType.valueOf(component.toUpperCase(Locale.ENGLISH)));
          }
          catch (IllegalArgumentException e1)
          {
            Logger.debug("CalDavCalendarResource", "unknown component type " + component);
          }
        }
      }
    }

    supportedPrivileges = response.getProperty(ResourceProperties.ResourceTypeInfo.supportedPrivileges);

    resourceId = response.getProperty(ResourceIdProperties.Keys.resourceId);

    pushTopic = response.getProperty(CalendarExtensions.ContactPropertyFlags.pushTopic);
    URI pushUri = response.getProperty(CalendarExtensions.ContactPropertyFlags.pushSubscribeUrl);
    if (pushUri != null)
    {
      // A relative push URL is resolved against the resource href.
      pushSubscribeUri = response.getHref().resolve(pushUri);
    }

    extraProperties = response.getProperty(CalendarExtensions.ContactPropertyFlags.extraProperties);

    // optional add-member property
    URI addMember = response.getProperty(UriProperties.addMember);
    // Resolved against the href when present; null otherwise.
    this.addMemberUri = addMember != null ? response.getHref().resolve(addMember) : addMember;
  }


  /**
   * Converts "#RRGGBB" or "RRGGBBAA" hex into an opaque ARGB int, or null when the text is null or
   * not hex. For example, "#FF0000" gives 0xFF0000 | 0xFF000000 = 0xFFFF0000. "FF000080" is parsed
   * as a long, cut to int and shifted right 8 bits; the mask gives 0xFF0000, and the result is
   * again 0xFFFF0000, so the alpha pair is discarded.
   */
  private Integer parseColor(String color)
  {
    if (color == null)
    {
      return null;
    }
    if (color.startsWith("#"))
    {
      color = color.substring(1);
    }
    try
    {
      // If this a RRGGBBAA encoded string, we have to consume it as a long and cast
      // it down to an int later.
      int res = (int) Long.parseLong(color, 16);
      // check if alpha isn't set
      if (color.length() <= 6)
      {
        res = (res | 0xff000000);
      }
      else
      {
        // drop the alpha of RRGGBBAA and make the color opaque
        res = ((res >> 8) & 0xffffff) | 0xff000000;
      }
      return res;
    }
    catch (NumberFormatException e)
    {

      Logger.error("CalDavCalendarResource", "error in color " + color);
      return null;
    }
  }


  @Override
  public boolean hasCurrentUserPrivilege(QName privilege)
  {
    // A missing set means no privilege is held.
    return currentUserPrivileges != null && currentUserPrivileges.contains(privilege);
  }


  public URI getAddMemberUri()
  {
    return this.addMemberUri;
  }

  public String getResourceId() {
    return this.resourceId;
  }

  public URI getPushSubscribeUri() {
    return this.pushSubscribeUri;
  }

  public Map<URI, PushSubscription> getExtraProperties() {
    return this.extraProperties;
  }

  public boolean supportsPrivilege(QName privilege)
  {
    // The opposite default to hasCurrentUserPrivilege: with no known set, every privilege counts
    // as supported.
    return (supportedPrivileges == null || supportedPrivileges.size() == 0) || (this.supportedPrivileges.contains(privilege));
  }

  @Override
  public boolean hasPrivilege(PrivilegeSupport.Privilege privilege) {
    // The enum's string form with underscores turned into hyphens becomes the local name in the
    // "DAV:" namespace.
    return supportsPrivilege(QName.of("DAV:", privilege.toString().replace('_', '-')));
  }

  @Override
  public String getCTag() {
    return this.description;
  }

  /*
   * (non-Javadoc)
   *
   * @see android.os.Parcelable#describeContents()
   */
  @Override
  public int describeContents()
  {
    return 0;
  }


  @Override
  public boolean equals(Object o)
  {
    // Two resources are equal when scheme, authority and normalised path match; query, fragment
    // and every other field are ignored.
    if (!(o instanceof CalDavCalendarResource))
    {
      return false;
    }
    UrlParts thisUri = new UrlParser(new ParsedUrl(uri.toString()));
    UrlParts thatUri = new UrlParser(new ParsedUrl(((CalDavCalendarResource) o).uri.toString()));
    UrlKey thisUrlKey = new UrlKey(thisUri.scheme().value(), thisUri.authority().value(), new PathKey(thisUri.path(), new BaseKey(Defaults.DEFAULT_BASE)));
    UrlKey thatUrlKey = new UrlKey(thatUri.scheme().value(), thatUri.authority().value(), new PathKey(thatUri.path(), new BaseKey(Defaults.DEFAULT_BASE)));

    return new UrlString(thisUrlKey).toString().equals(new UrlString(thatUrlKey).toString());
  }


  @Override
  public String getName()
  {
    return displayName;
  }


  @Override
  public Uri getUri()
  {
    return uri;
  }


  @Override
  public int hashCode()
  {
    // Builds the same key as equals, so equal resources hash alike.
    UrlParts thisUri = new UrlParser(new ParsedUrl(uri.toString()));
    UrlKey thisUrlKey = new UrlKey(thisUri.scheme().value(), thisUri.authority().value(), new PathKey(thisUri.path(), new BaseKey(Defaults.DEFAULT_BASE)));
    return new UrlString(thisUrlKey).toString().hashCode();
  }

  @Override
  public Optional<CalendarAccess> getOrigin()
  {
    // Absent when the resource was built from a DavResource or a parcel.
    return new nullable.NullableValue<CalendarAccess>(origin);
  }

  @Override
  public Integer getColor()
  {
    return this.color;
  }

  @Override
  public AttachmentCapabilities getCapabilities() {
    return this.session;
  }

  @Override
  public String getPushTopic() {
    return this.pushTopic;
  }

  @Override
  public void setColor(@SuppressWarnings("hiding") int color) {
    this.color = Integer.valueOf(color);
  }

  @Override
  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  @Override
  public boolean supportsComponent(ComponentType type) {
    return (this.componentTypes == null || this.componentTypes.size() == 0) || this.componentTypes.contains(type);
  }

  @Override
  public boolean isOnlyComponent(ComponentType type) {
    // True only when exactly one type is known and it is the given one; an unknown (null or empty)
    // set gives false.
    return this.componentTypes != null && this.componentTypes.size() == 1 ? supportsComponent(type) : false;
  }



  /*
   * (non-Javadoc)
   *
   * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
   */
  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // The field order here must match readFromParcel exactly. origin, session and extraProperties
    // are not part of the parcel.
    dest.writeParcelable(uri, flags);
    dest.writeString(displayName);
    dest.writeString(description);
    dest.writeString(resourceId);
    dest.writeSerializable(color);
    if (currentUserPrivileges != null)
    {
      // Each set is written as a count followed by namespace and local-name pairs; null is written
      // as count 0.
      dest.writeInt(currentUserPrivileges.size());
      for (QName p : currentUserPrivileges)
      {
        dest.writeString(p.namespaceUri);
        dest.writeString(p.localPart);
      }
    }
    else
    {
      dest.writeInt(0);
    }
    if (supportedPrivileges != null)
    {
      dest.writeInt(supportedPrivileges.size());
      for (QName p : supportedPrivileges)
      {
        dest.writeString(p.namespaceUri);
        dest.writeString(p.localPart);
      }
    }
    else
    {
      dest.writeInt(0);
    }

    dest.writeSerializable(componentTypes);
    dest.writeString(pushTopic);
    dest.writeSerializable(pushSubscribeUri);
    dest.writeSerializable(addMemberUri);
  }

  /**
   * Reads back in the order writeToParcel used. A count of 0 leaves the set null, so an empty set
   * comes back as null, which supportsPrivilege treats the same way.
   */
  public void readFromParcel(Parcel source)
  {
    uri = (Uri) source.readParcelable(getClass().getClassLoader());
    displayName = source.readString();
    description = source.readString();
    resourceId = source.readString();
    color = (Integer) source.readSerializable();
    int i = source.readInt();
    if (i > 0)
    {
      this.currentUserPrivileges = new HashSet<QName>(16);
      for (int x = 0; x < i; ++x)
      {
        currentUserPrivileges.add(QName.of(source.readString(), source.readString()));
      }
    }
    i = source.readInt();
    if (i > 0)
    {
      this.supportedPrivileges = new HashSet<QName>(16);
      for (int x = 0; x < i; ++x)
      {
        this.supportedPrivileges.add(QName.of(source.readString(), source.readString()));
      }
    }
    componentTypes = (EnumSet<ComponentType>) source.readSerializable();
    pushTopic = source.readString();
    pushSubscribeUri = (URI) source.readSerializable();
    addMemberUri = (URI) source.readSerializable();
  }

  public final static Parcelable.Creator<CalDavCalendarResource> CREATOR = new Parcelable.Creator<CalDavCalendarResource>()
  {

    @Override
    public CalDavCalendarResource createFromParcel(Parcel source)
    {
      CalDavCalendarResource resource = new CalDavCalendarResource();
      resource.readFromParcel(source);
      return resource;
    }


    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable.Creator#newArray(int)
     */
    @Override
    public CalDavCalendarResource[] newArray(int size)
    {
      return new CalDavCalendarResource[size];
    }
  };


}
