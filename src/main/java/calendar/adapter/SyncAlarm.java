/*
 * Keeps one alarm of an iCalendar event in step with a sync counterpart, reduced to a method code
 * and an offset in minutes before the event start. One constructor reads these from an existing
 * VALARM by parsing its ACTION and TRIGGER; the other copies them from a MethodEntry and starts in
 * state 6. Callers match entries through getId and isUpToDate, set markedForRemoval or
 * needsUpdate, then call commit, which either removes the VALARM from its VEvent or rewrites its
 * TRIGGER, ACTION and defaults. isReleasable drops the event and alarm references once nothing is
 * pending; after that, commit has no event to write to.
 */
package calendar.adapter;

import android.text.format.Time;

import java.io.IOException;
import java.text.ParseException;
import java.util.UUID;

import caldav.sync.CalDavSyncAdapter;
import logging.Logger;
import core.CalendarFactory;
import property.CalendarProperty;
import model.sync.MethodEntry;
import exceptions.PropertyException;
import exceptions.PropertyNotFoundException;
import errors.VCardException;
import model.SyncEntity;
import time.compat.LongRangeTime;
import duration.DurationCalculator;

import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendarEntity;
import org.dmfs.mimedir.icalendar.VEvent;

/*
 * This class represents a VAlarm component.
 */
public class SyncAlarm implements MethodEntry
{
	/**
	 * 6 marks an alarm not yet written and commit sets 1 once it is written; the loading
	 * constructor takes the value from its caller.
	 */
	private int state;
	private int method;	// 1: show , 2: email, -1: none/undefined
	/**
	 * Minutes before the event start: positive means earlier, and 0 means at the start.
	 */
	private int offset;
	private VEvent event;
	private VAlarm alarm;
	public boolean markedForRemoval = false;
	public boolean needsUpdate = false;
	
	public SyncAlarm(SyncEntity e, VEvent event) throws IOException
	{
		if(!isCompatible(e))
			throw new IOException("incompatible syncClass");
		state = 6;	// new, not committed yet

		this.event = event;
		// copyFrom sets method and offset but leaves needsUpdate false, so state 6 alone makes
		// commit write this alarm.
		copyFrom(e);
		Logger.log("org.dmfs.sync.entities.calendar.SyncAlarm", "create valarm : " + offset + "   " + method);		
	}

	/**
	 * Create a SyncAlarm from an existing VAlarm
	 * @param event
	 * @param alarm
	 */
	public SyncAlarm(VEvent event, VAlarm alarm, int state, long start, long end)
	{		
		this.alarm = alarm;
		this.event = event;
		this.state = state;
		// Stays 0 when the alarm has no ACTION; commit writes 0 the same way as 1, as DISPLAY.
		method = 0;
		for(CalendarProperty prop : alarm.getProperties()){
			if("ACTION".equalsIgnoreCase(prop.getName())){
				String action = ((TextEntity)prop).getText();
				if("AUDIO".equalsIgnoreCase(action))
					method = 1;
				else if("DISPLAY".equalsIgnoreCase(action) || "PROCEDURE".equalsIgnoreCase(action))
					method = 1;
				else if("EMAIL".equalsIgnoreCase(action))
					method = 2;
				else if("NONE".equalsIgnoreCase(action)){
					method = -1;
				}
				else
					method = 1;
			}
			else if("TRIGGER".equalsIgnoreCase(prop.getName())){
				long t;
				String time = new String(((TextEntity)prop).getText());
				long factor;
				// A TRIGGER containing P is a duration relative to the start; anything else is
				// parsed as an absolute date-time.
				if(time.contains("P")){	// duration subtracted from eventtime
					DurationCalculator dc = new DurationCalculator();
					try{
						dc.parse(time, true);
					}
					catch(ParseException e){	// VEventAdapter skips alarms that throw IllegalArgumentException
						throw new IllegalArgumentException("invalid TRIGGER " + time, e);
					}
					t = dc.getMillis();
					// Dividing by minus one minute turns a negative lead duration into a positive
					// offset: if getMillis returns -900000 for a 15-minute lead, offset becomes
					// 15.
					factor = - 60 * 1000;
				}
				else{
					LongRangeTime at = new LongRangeTime(Time.getCurrentTimezone());
					at.parse(time);
					// For an absolute trigger the lead is start minus the trigger instant, so a
					// trigger 600000 ms before start gives offset 10.
					t = start - at.toMillis(false);
					factor = 60 * 1000;
				}
				// Long division truncates toward zero before the int cast, so a 90-second lead
				// gives 1 minute.
				offset = (int) (t / factor);					
			}
		}	
		Logger.log("org.dmfs.sync.entities.calendar.SyncAlarm", "valarm loaded: " + offset + "   " + method);
	}

	@Override
	public boolean hasFlags(int capabilities){
		// True only when capabilities is 0; any set bit makes the result false.
		return (capabilities & 0) == capabilities;
	}

	@Override
	public String getId(){
		// The id encodes method and offset, so a display alarm 15 minutes ahead ends in 1x15, and
		// two alarms with the same pair count as the same entity.
		return "org.dmfs.sync.entities.calendar.SyncAlarm" + Integer.toString(method) + "x" + Integer.toString(offset);
	}

	@Override
	public int getState()
	{
		return state;
	}

	@Override
	public boolean isSameEntity(SyncEntity e) throws Exception
	{
		// check for matching interface first
		if(!isCompatible(e))
			return false;

		return getId().equals(e.getId());
	}
	
	@Override
	public boolean isUpToDate(SyncEntity e) throws Exception
	{
		return isSameEntity(e) && ((MethodEntry)e).getMethod() == method;
	}	

	/**
	 * Updates an SyncAlarm with a remote one.
	 */
	@Override
	public void copyFrom(SyncEntity e)
	{
		// check for matching interface first
		if(!isCompatible(e))
			return;

		MethodEntry alarm = (MethodEntry) e;
		method = alarm.getMethod();
		// The counterpart's getStatus carries its offset in minutes, matching this class's own
		// getStatus.
		offset = alarm.getStatus();
	}

	protected boolean isCompatible(SyncEntity e)
	{
		return e instanceof MethodEntry;
	}
   
	@Override
	public String getProperty(String name)
	{
		return null;
	}

	@Override
	public int getMethod()
	{
		return method;
	}

	@Override
	public int getStatus()
	{
		return offset;
	}

	@Override
	public String getEtag()
	{
		return null;
	}

	@Override
	public boolean isReleasable()
	{
		// release resources if not needed anymore
		if(needsUpdate)
			return false;		// update needed, can't release now
		if(state == 6)
			return false;		// new item needs to stay alive unless committed
		if(markedForRemoval)
			return false;		// remove me when commiting :)

		// Once these references are dropped, a later commit cannot reach the VEvent.
		alarm = null;
		event = null;

		return true;
	}
   
	/**
	 * Write changes to VAlarm component
	 * @return true if we need to commit
	 * @throws PropertyException 
	 * @throws VCardException 
	 * @throws InstantiationException 
	 * @throws PropertyNotFoundException 
	 */
	public boolean commit() throws InstantiationException, PropertyException, VCardException, PropertyNotFoundException
	{
		if(markedForRemoval)
		{
			Logger.log("org.dmfs.sync.entities.calendar.SyncAlarm", "removing Alarm " + offset);
			if(event != null && alarm != null)
			{
				event.removeComponent(alarm);
			}
			// True is returned even when event or alarm was already null and nothing was removed.
			markedForRemoval = false;
			return true;
		}
		
		// Read as (not needsUpdate and not new) or no event: an unchanged committed alarm, or one
		// whose references were released, writes nothing.
		if(!needsUpdate && state != 6 || event == null){
			return false;
		}
		// With the global removeZeroAlarms switch on, an alarm at the start time is not written
		// and keeps its state.
		if(CalDavSyncAdapter.removeZeroAlarms && offset == 0) {
			return false;
		}		
		// Methods 2 (email) and 3 are not written and keep their current state.
		if(method == 2 || method == 3){
			return false;
		}
		Logger.log("org.dmfs.sync.entities.calendar.SyncAlarm", "updating alarm " + offset);
		
		if(alarm == null)
		{
			alarm = (VAlarm) CalendarFactory.create("VALARM", 29);
			event.addComponent(alarm);
		}
		// Every TRIGGER is removed before one is added, so repeated commits leave a single
		// trigger.
		for(CalendarProperty trigger : alarm.getProperties("TRIGGER")){
			// remove old trigger event
			alarm.removeProperty(trigger);
		}
		DurationCalculator dc = new DurationCalculator();
		
		// Offset 15 becomes -900000 ms, a duration 15 minutes before the start.
		dc.setFromMillis(offset * 60 * -1000);
		VCalendarEntity trigger = (TextEntity) VAlarm.createEntity("", "TRIGGER", dc.toString());
		trigger.setParameter("VALUE", "DURATION");
		alarm.addProperty(trigger);
						
		// Any other method value leaves the VALARM's existing ACTION untouched.
		switch(method)
		{
			case 0:
			case 1:
				alarm.replaceProperty(VAlarm.createEntity("", "ACTION", "DISPLAY"));
				break;
			case -1:
				alarm.replaceProperty(VAlarm.createEntity("", "ACTION", "NONE"));
				// For method -1, the duration trigger added above is replaced by a fixed DATE-TIME
				// trigger.
				trigger = (TextEntity) VAlarm.createEntity("", "TRIGGER", "19760401T005545Z");
				trigger.setParameter("VALUE", "DATE-TIME");
				alarm.replaceProperty(trigger);
				alarm.replaceProperty(VAlarm.createEntity("", "X-APPLE-DEFAULT-ALARM", "TRUE"));
				break;
		}
		
		// These are added only when missing, so existing descriptions and alarm UIDs survive
		// repeated commits.
		if(alarm.getProperties("DESCRIPTION").size() == 0)
		{
			alarm.addProperty(VAlarm.createEntity("", "DESCRIPTION", "Default Event Notification"));
		}

		if(alarm.getProperties("X-WR-ALARMUID").size() == 0)
		{
			alarm.addProperty(VAlarm.createEntity("", "X-WR-ALARMUID", UUID.randomUUID().toString()));
		}

		needsUpdate = false;
		state = 1;	// committed
		return true;
	}

	public void markForRemoval()
	{
		Logger.log("org.dmfs.sync.entities.calendar.SyncAlarm", "mark VAlarm for removal");
		markedForRemoval = true;
	}	

}
