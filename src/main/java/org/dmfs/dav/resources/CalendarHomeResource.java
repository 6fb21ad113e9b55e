/*
 * An abstract calendar home whose Parcelable form carries no data: describeContents reports no
 * special objects and writeToParcel writes nothing.
 */
package org.dmfs.dav.resources;

import android.os.Parcel;

import calendar.CalendarResource;

import org.dmfs.android.servicediscovery.AbstractResource;

public abstract class CalendarHomeResource extends AbstractResource implements CalendarResource
{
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


  /*
   * (non-Javadoc)
   *
   * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
   */
  @Override
  public void writeToParcel(Parcel dest, int flags)
  {

  }
}
