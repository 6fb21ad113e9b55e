/*
 * Bridges one vCard TEL or X-MS-TEL property with a PhoneEntry sync entry. The card-side
 * constructor and readLabel fill the number, type code and custom label from card properties,
 * while the entry-side constructor and copyFrom take them from another entry and mark this object
 * dirty. writeTo then applies pending state to a VCard, either removing the properties on deletion
 * or rebuilding the TEL property and its paired X-ABLABEL property in a shared group. getId keys
 * identity on the number alone, so isUpToDate also compares type and label.
 */
package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Set;

import contacts.PhoneEntry;
import app.contact.types.PhoneTypes;
import logging.Logger;
import property.CalendarProperty;
import errors.VCardException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;

/**
 * Class implements the PhoneEntry interface and loads/saves a vCard phone number.
 * 
 */
public class PhoneEntity extends SyncEntity implements PhoneEntry
{

	private String number;
  private int type;
  private String label;

  /**
   * TEL property currently in the card for this number; writeTo removes it before adding a
   * replacement, so it must always point at what the card holds.
   */
  private TextEntity entity = null;
  /**
   * Optional X-ABLABEL property in the same group as the TEL property; set by readLabel or writeTo
   * and cleared when no label tag is produced.
   */
  private TextEntity labelEntity = null;


	/**
	 * Creates entry from vCard TEL entity.
	 * 
	 * @param entity
	 *          source
	 * @throws IOException
	 */
	public PhoneEntity(CalendarProperty entity) throws IOException
	{
		// Only TEL and X-MS-TEL are accepted, and the check runs before the cast to TextEntity.
		if (!"TEL".equals(entity.getName()) && !"X-MS-TEL".equals(entity.getName())) {
			throw new IOException("can not load contact");
		}
		TextEntity tel = (TextEntity)entity;
		number = tel.getText();
		type = tel.getTypeCode();
      // A type code of 0 sends the TYPE parameter set through PhoneTypes.describe to build a
      // custom label.
      if (type == 0) {
          label = PhoneTypes.describe((Set<String>)tel.getParams("TYPE"));
          Logger.log("org.dmfs.vcardadapter.entity.VCardTELEntity", "get custom type " + label);
      }
		this.entity = tel;
	}

	/**
	 * Creates entry from another sync entry.
	 * 
	 * @param entity
	 *          source
	 * @throws Exception
	 */
	public PhoneEntity(model.SyncEntity entity) throws Exception
	{
		super(entity);
	}

	@Override
	public boolean isSameEntity(model.SyncEntity entry) throws Exception
	{
		// getId depends only on the number, so two entries with the same number but different
		// types count as the same entity here.
		return isSupported(entry) && getId().equals(entry.getId());
	}

	@Override
	public void copyFrom(model.SyncEntity entry)
	{
		// The cast relies on the caller having passed an entry that isSupported accepts; setting
		// dirty makes the next writeTo rebuild the card properties.
		PhoneEntry source = (PhoneEntry)entry;
		number = source.getNumber();
    type = source.getType();
    label = source.getLabel();
		dirty = true;
	}

	@Override
    public int getType()
    {
        return type;
    }

	@Override
    public String getLabel()
    {
        return label;
    };
	
  @Override
  public boolean isUpToDate(model.SyncEntity entry) throws Exception {

      // A matching number is not enough: type code and label must match too, and TextUtils.equals
      // treats two null labels as equal.
      if (isSameEntity(entry) && this.type == ((PhoneEntry)entry).getType() && TextUtils.equals(label, ((PhoneEntry)entry).getLabel()) )
      {
          return true;
      }
      return false;
  }

	
	@Override
	public String getId()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhone:" + number;
	}

	
	@Override
	public boolean writeTo(VCard card) throws VCardException {
		
        // Returns false when nothing is pending, so callers can tell the card was left unchanged.
        if (!dirty && !deleted)
            return false;
	    if (deleted)
	    {
            card.removeProperty(entity);
            if(labelEntity!=null)
                card.removeProperty(labelEntity);
	       
            deleted = false;
            dirty = false;
            entity = null;
            labelEntity = null;
            return true;
	    }		
        if (dirty)
        {
            // Dropping the old TEL first keeps a changed number from leaving a stale property
            // behind.
            if (entity != null)
                card.removeProperty(entity);
            
            if(number != null) {
	            String tag = PhoneTypes.labelFor(type, label);
	            String group="";
	            // An existing label property lends its group so the new TEL stays paired with it;
	            // without one, the group is built from the digits, e.g. "+1 (555) 123-4567" gives
	            // "itemtel15551234567". With no tag the group stays empty.
	            if (labelEntity!=null && tag != null) 
	            	group = labelEntity.getGroup();	            
	            
	            if (labelEntity == null && tag != null)	            	
	                group = "itemtel"+number.replaceAll("[^\\d]+", "");	            	                	     	            	
	
	            entity = (TextEntity)VCard.createEntity(group, "TEL", number);
	            // custom types are mapped to a known type code where possible
	            entity.setTypeCode( (type ==0 ) ? PhoneTypes.idOfAlias(label) : type);
	            card.addProperty(entity);
	            
	            // With a tag, the label property is updated in place or created in the shared
	            // group; without a tag any old label property is removed.
	            if (tag !=null) {
	                Logger.log("org.dmfs.vcardadapter.entity.VCardTELEntity", "Committing label " + tag);	                
	    			if (labelEntity != null) {
	    			    labelEntity.setText(tag);
	    				
	    			} else {
	    				labelEntity = (TextEntity) VCard.createEntity(group, "X-ABLABEL", tag);
	    				card.addProperty(labelEntity);
	    			}
	            }
	            else {
	            	if (labelEntity!=null)     	            	
	    				card.removeProperty(labelEntity);
	            	labelEntity = null;
	    				
	            }
            }
        }
        // Clearing dirty makes a repeat call without new changes return false.
        dirty = false;
        return true;
	}

	@Override
	protected boolean isSupported(model.SyncEntity entry)
	{
		return PhoneEntry.class.isInstance(entry);
	}

	@Override
	public void readLabel(TextEntity label)
	{
		String labelText = label.getText();	
        // The label text is mapped back to a type code; when none matches, the unwrapped text
        // becomes the custom label, and keeping the label property lets writeTo reuse its group.
        type =PhoneTypes.idOfName(labelText);
        if(type == 0) {
            this.label = PhoneTypes.unwrap(labelText);
            Logger.log("org.dmfs.vcardadapter.entity.VCardTELEntity", "get custom type from label " + this.label);
        }
        this.labelEntity = label;
		
	}

    @Override
    public String getNumber() {
        return number;
    }
}
