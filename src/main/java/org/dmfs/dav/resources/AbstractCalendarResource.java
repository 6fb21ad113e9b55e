package org.dmfs.dav.resources;

import calendar.sync.AttachmentCapabilities;

import calendar.CalendarAccess;
import calendar.CalendarResource;

import optional.Optional;

import org.dmfs.android.servicediscovery.AbstractResource;

import xml.QName;

/**
 * An abstract representation of a calendar resource.
 */
public abstract class AbstractCalendarResource extends AbstractResource implements CalendarResource
{

  /**
   * Constant names are the iCalendar component names as servers send them, so subclasses map names
   * with ComponentType.valueOf. Any other name makes valueOf throw IllegalArgumentException.
   * Adding a constant widens what supportsComponent and isOnlyComponent can report.
   */
  public enum ComponentType {
    VAVAILABILITY, VEVENT, VTODO, VTIMEZONE, VJOURNAL, VFREEBUSY, VPOLL
  }

  /**
   * Set the name of the resource.
   *
   * @param displayName
   *         The new name.
   */
  public abstract void setDisplayName(String displayName);

  /**
   * Get the color of this calendar.
   *
   * @return A color as {@link Integer}.
   */
  public abstract Integer getColor();

  /**
   * Set the color of this calendar.
   *
   * @param color
   *         The new color as {@link Integer}.
   */
  public abstract void setColor(@SuppressWarnings("hiding") int color);

  /**
   * @return The push topic supplied by the server or <code>null</code>.
   */
  public abstract String getPushTopic();

  /**
   * Returns the {@link CalendarAccess} this resource was obtained from, if any.
   *
   * @return An {@link Optional} of the {@link CalendarAccess origin}.
   */
  public abstract Optional<CalendarAccess> getOrigin();

  /**
   * Returns the {@link AttachmentCapabilities} of this resource.
   *
   * @return The {@link AttachmentCapabilities} or <code>null</code>.
   */
  public abstract AttachmentCapabilities getCapabilities();

  /**
   * Does this resource support a given component type?
   *
   * @param type
   *         A component type (VEVENT, VTODO, VTIMEZONE etc.).
   * @return <code>true</code> if this resource supports a given component type or <code>false</code> otherwise.
   */
  public abstract boolean supportsComponent(ComponentType type);

  /**
   * Does this resource reserve exclusive support for one component type?
   *
   * @param type
   *         The component type in question.
   * @return <code>true</code> if this resource reserves exclusive support for the given component type. If so, <code>false</code> is returned if the resource supports
   *         other component types as well.
   */
  public abstract boolean isOnlyComponent(ComponentType type);

  /**
   * Checks whether the current user has the given privilege on this calendar.
   *
   * @return <code>true</code> if the current user has the privilege.
   */
  public abstract boolean hasCurrentUserPrivilege(QName privilege);

}
