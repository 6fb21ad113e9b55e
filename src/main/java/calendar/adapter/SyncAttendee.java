/*
 * Mirrors one ATTENDEE property of an iCalendar event as a NamedItem, keyed by e-mail address and
 * carrying name, participation status, role and RSVP as numbers. One constructor parses an
 * existing property's value and its CN, EMAIL, PARTSTAT and ROLE parameters into these fields; the
 * other copies them from a sync counterpart and starts in state 6. After matching through getId
 * and isUpToDate, callers flag changes with copyFrom or markForRemoval and then call commit.
 * commit either removes the property or creates and updates it on the VEvent. The static maps
 * translate between the numbers and the iCalendar parameter names in both directions.
 */
package calendar.adapter;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import caldav.sync.CalDavSyncAdapter;
import logging.Logger;
import property.CalendarProperty;
import model.sync.NamedItem;
import exceptions.PropertyNotFoundException;
import errors.VCardException;
import model.SyncEntity;

import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VCalendarEntity;
import org.dmfs.mimedir.icalendar.VEvent;

/*
 * This class represents an ATTENDEE entity.
 */
public class SyncAttendee implements NamedItem
{
	/**
	 * 6 marks an attendee not yet written, and commit sets 1.
	 */
	private int state;
	private String name;
	private String email;
	
	/**
	 * The defaults map through the tables below: partStat 3 is NEEDS-ACTION and role 1 is
	 * REQ-PARTICIPANT; rsvp starts null.
	 */
	private Integer partStat = 3;
	private Integer rsvp = null;
	private Integer role = 1;

	private VEvent event;
	private CalendarProperty entity;
	public boolean markedForRemoval = false;
	public boolean needsUpdate = false;
	
	/**
	 * Letter case is covered by character classes and the pattern is unanchored, so find() matches
	 * mailto: anywhere, and group 1 is all the text after it.
	 */
	private static final Pattern mailtoPattern = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)"); 
	
	public SyncAttendee(SyncEntity e, VEvent event) throws IOException
	{
		if(!isCompatible(e))
			throw new IOException("incompatible syncClass");
		state = 6;	// new, not committed yet

		this.event = event;		
		// copyFrom also sets needsUpdate, so a new attendee is written on the next commit.
		copyFrom(e);
		Logger.log("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee created: " + name + "   " + email + "    " + partStat + "   " + rsvp + "   " + role);	
	}

	/**
	 * Create a SyncAttendee from an existing ATTENDEE Property
	 * @param event
	 * @param entity
	 */
	public SyncAttendee(VEvent event, CalendarProperty entity, int state)
	{
		TextEntity attendee;
		this.entity = entity;
		this.event = event;
		this.state = state;
		// The property value is the fallback address, and a non-empty EMAIL parameter takes
		// precedence over it.
		email = ((TextEntity)entity).getText();
		try{
			attendee = (TextEntity)entity;
			String mail = attendee.getParameter("EMAIL");
			if(!TextUtils.isEmpty(mail))
				email = mail;
		}
		catch (PropertyNotFoundException ex){
			ex.printStackTrace();
		}

		// remove mailto scheme if exists
		Matcher mailto = mailtoPattern.matcher(email); 
		if(mailto.find())
		{
			email = mailto.group(1);
			Logger.log("org.dmfs.sync.entities.calendar.SyncAttendee", "stripped mailto scheme: " + email);
		}

		// A missing CN, whether returned as null or thrown as an exception, leaves name empty
		// rather than null.
		try{
			attendee = (TextEntity)entity;
			String cn = attendee.getParameter("CN");
			name = cn == null ? "" : cn;
		}
		catch (PropertyNotFoundException ex){
			name = "";
		}

		try{
			attendee = (TextEntity)entity;
			// Upper-casing makes the lookup case-insensitive; an unknown name yields null from the
			// map, and the default 3 below then applies.
			String p = attendee.getParameter("PARTSTAT");
			if(p != null)
				partStat = partStatByName.get(p.toUpperCase());
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		if(partStat == null){
			partStat = 3;
		}
		
		try{
			attendee = (TextEntity)entity;
			// Same scheme as PARTSTAT: an unknown or missing ROLE ends up as 1.
			String r = attendee.getParameter("ROLE");
			if(r != null)
				role = roleByName.get(r.toUpperCase());
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		if(role == null){
			role = 1;
		}
		// Loaded attendees always get rsvp 1, whatever their RSVP parameter says.
		rsvp = 1;

		Logger.log("org.dmfs.sync.entities.calendar.SyncAttendee", entity.toString());
		Logger.log("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee loaded: " + name + "   " + email + "    " + partStat + "   " + rsvp + "   " + role);	
	}

	@Override
	public boolean hasFlags(int capabilities){
		// True only when capabilities is 0; any set bit makes the result false.
		return (capabilities & 0) == capabilities;
	}

	@Override
	public String getId(){
		// The key is the e-mail address alone, so an attendee with a changed name or status still
		// matches.
		return "org.dmfs.sync.entities.calendar.SyncAttendee" + email;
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
		if(isSameEntity(e))	// the key is built from the mail address
		{
			// Name, role and participation status must all match, with null equal to null; rsvp is
			// not compared, so a different RSVP alone counts as up to date.
			if(TextUtils.equals(((NamedItem)e).getName(), name) && 
				(role != null && role.equals(((NamedItem)e).getLimit()) || role == null && ((NamedItem)e).getLimit() == null) && 
				(partStat != null && partStat.equals(((NamedItem)e).getIndex()) || partStat == null && ((NamedItem)e).getIndex() == null))
			{
				return true;
			}
		}
		return false;
	}	

	/**
	 * Updates an SyncAttendee with a remote one.
	 */
	@Override
	public void copyFrom(SyncEntity e)
	{
		// check for matching interface first
		if(!isCompatible(e))
			return;

		NamedItem attendee = (NamedItem) e;
		name = attendee.getName();
		// The counterpart carries the e-mail address in its label, the role in limit, the
		// participation status in index and the RSVP in offset.
		email = attendee.getLabel();
		role = attendee.getLimit();
		partStat = attendee.getIndex();
		rsvp = attendee.getOffset();
		// Any copy marks the attendee as changed, even when the values are equal.
		needsUpdate = true;
	}

	protected boolean isCompatible(SyncEntity e)
	{
		return e instanceof NamedItem;
	}
   
	@Override
	public String getProperty(String name)
	{
		return null;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getLabel()
	{
		return email;		
	}

	@Override
	public Integer getOffset()
	{
		return rsvp;
	}

	@Override
	public Integer getIndex()
	{
		return partStat;
	}

	@Override
	public Integer getLimit()
	{
		return role;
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
		// markedForRemoval needs no check here because markForRemoval also sets needsUpdate.
		if(state == 6)
			return false;		// new item needs to stay alive unless committed

		Logger.log("org.dmfs.sync.entities.calendar.SyncAttendee", "releasing unused resources");
		entity = null;
		event = null;

		return true;
	}

	/**
	 * Write changes to ATTENDEE component
	 * @return true if we need to commit
	 * @throws PropertyNotFoundException 
	 * @throws VCardException 
	 */   
	public boolean commit() throws VCardException, PropertyNotFoundException
	{
		// With the global syncAttendees switch off, nothing is written or removed and all flags
		// stay as they are.
		if(!CalDavSyncAdapter.syncAttendees)
			return false;
		// Removal needs both flags, and markForRemoval sets them together; clearing needsUpdate
		// afterwards keeps this branch from running again.
		if(markedForRemoval && needsUpdate)
		{
			Logger.log("org.dmfs.sync.entities.calendar.SyncAttendee", "removing Attendee " + email);
			if(event != null && entity != null)
			{
				event.removeProperty(entity);
				entity = null;
			}
			needsUpdate = false;
			return true;
		}
		// Read as (unchanged and not new) or no event or no address; any of these means nothing is
		// written.
		if((!needsUpdate && state != 6) || event == null || email == null){
			return false;
		}
		
		Logger.log("org.dmfs.sync.entities.calendar.SyncAttendee", "updating attendee " + email);
		if(entity == null)
		{
			// An address containing @ but no mailto: gets the prefix, so x@y becomes mailto:x@y;
			// other values are used as they are.
			String addr = email;
			Matcher mailto = mailtoPattern.matcher(addr); 
			if(!mailto.find() && addr.contains("@"))
			{
				addr = "mailto:" + addr;
			}
			// create a new ATTENDEE
			entity = (VCalendarEntity) VEvent.createEntity("", "ATTENDEE", addr);
			event.addProperty((VCalendarEntity)entity);
		}
		// CN is set only when the name is non-null and differs from the address, so an attendee
		// named by its own address gets no CN.
		VCalendarEntity attendee = (VCalendarEntity)entity;
				
		// set CN and PARTSTAT
		if(this.name != null && !TextUtils.equals(this.name, this.email))
			attendee.setParameter("CN", this.name);
		// A status missing from the map, or 0, which maps to null, is written as NEEDS-ACTION: 4
		// writes TENTATIVE and 7 writes NEEDS-ACTION.
		if(partStat != null)
		{
			// Default party status is "NEEDS ACTION"
			String s = partStatNames.get(partStat);
			if(s == null) s = partStatNames.get(3);
			attendee.setParameter("PARTSTAT", s);
		}

		// set role and participant
		if(role != null)
		{
			// Default status is "REQ-PARTICIPANT"
			String r = roleNames.get(role);
			// An unknown role is written as REQ-PARTICIPANT.
			if(r == null) r = roleNames.get(1);
			attendee.setParameter("ROLE", r);
		}

		// set Response request
		attendee.setParameter("RSVP", "TRUE");		// always TRUE

		needsUpdate = false;
		state = 1;	// committed
		Logger.log("org.dmfs.sync.entities.calendar.SyncAttendee", entity.toString());
		
		return true;
	}

	public void markForRemoval()
	{
		Logger.log("org.dmfs.sync.entities.calendar.SyncAttendee", "mark Attendee for removal");
		markedForRemoval = true;
		// Setting needsUpdate as well keeps isReleasable from dropping the references before
		// commit removes the property.
		needsUpdate = true;
	}
	
	// mappings between the numeric values and the iCalendar PARTSTAT and ROLE names
	private final static Map<Integer, String> partStatNames = new HashMap<Integer, String>();
	private final static Map<Integer, String> roleNames = new HashMap<Integer, String>();
	private final static Map<String, Integer> partStatByName = new HashMap<String, Integer>();
	private final static Map<String, Integer> roleByName = new HashMap<String, Integer>();
	static {
		partStatNames.put(1, "ACCEPTED");
		partStatNames.put(2, "DECLINED");
		partStatNames.put(3, "NEEDS-ACTION");
		partStatNames.put(4, "TENTATIVE");
		// Because 0 maps to null, commit writes NEEDS-ACTION for it.
		partStatNames.put(0, null);
		
		roleNames.put(0,"NON-PARTICIPANT");
		roleNames.put(2,"OPT-PARTICIPANT");
		roleNames.put(1,"REQ-PARTICIPANT");
		
		partStatByName.put("ACCEPTED", 1);
		partStatByName.put("DECLINED", 2);
		partStatByName.put("NEEDS-ACTION", 3);
		partStatByName.put("TENTATIVE", 4);
		// HashMap accepts a null key, but parsing never looks it up because it only upper-cases
		// non-null names.
		partStatByName.put(null, 0);
		
		roleByName.put("NON-PARTICIPANT", 0);
		roleByName.put("OPT-PARTICIPANT", 2);
		roleByName.put("REQ-PARTICIPANT", 1);
	}

}
