package calendar.adapter;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

import calendar.sync.Reminder;
import calendar.sync.SyncFlagEntity;
import calendar.sync.SyncTimeEntity;
import calendar.sync.SyncTimeListEntity;
import calendar.sync.TextProperty;
import sync.SyncContext;
import sync.SyncSource;
import model.SyncEntity;
import errors.VCardException;

/**
 * A common base strategy handler to access the properties of {VEvent, VTodo} components.
 */
public abstract class ComponentAdapter implements SyncSource, SyncEntity
{
    /**
     * A list of properties
     */
    final List<SyncEntity> properties = new ArrayList<SyncEntity>();

    /**
     * Flag of the primary component that enables fixing the recurrence ids of its exceptions.
     */
    public boolean primary;

    /**
     * The computed/cached UID to be used during sync.
     */
    public String uid;

    /**
     * Sets the UID of this component
     * 
     * @param uid
     *            The new UID as {@link String}.
     */
    public abstract void setUid(String uid) throws VCardException;

    /**
     * Returns whether this entry is active.
     */
    public abstract boolean isActive() throws Exception;

    /**
     * @return the tzid of this component if any
     */
    public abstract String getTimeZoneId();

    /**
     * By default a component has no children, supports no flags and never reports changes from
     * commit(). A subclass must override these to take part.
     */
    @Override
    public void removeEntity(SyncEntity e)
    {
    }

    @Override
    public boolean supportsFlags(int mask)
    {
        return false;
    }

    @Override
    public boolean commit(SyncContext context) throws Exception
    {
        return false;
    }

    @Override
    public String getUrl()
    {
        // components have no external representation
        return null;
    }

    @Override
    public String getEtag()
    {
        // components have no external representation
        return null;
    }

    /**
     * wraps the Boolean inside a {@link SyncFlagEntity} and adds it to the properties.
     * 
     * @param key
     *            The key of the property.
     * @param value
     *            The boolean value of the property.
     */
    public void addBooleanProperty(String key, boolean value)
    {
        // Properties are kept in call order, and repeated keys are not checked.
        properties.add(new SyncFlagEntity(key, value));
    }

    /**
     * Adds a time property to the internal collection.
     * 
     * @param key
     *            The name of the property to correspond with <code>android.provider.CalendarContract</code>.
     * @param value
     *            The value of the property as {@link Time}.
     */
    public void addTimeProperty(String key, Time value)
    {
        properties.add(new SyncTimeEntity(key, value));
    }

    public abstract void finishCommit();

    @Override
    public void preload(List<SyncEntity> entities)
    {
    }

    /**
     * Adds a {@link SyncTimeListEntity} to the {@link List} of properties.
     * 
     * @param key
     *            The name of the property to correspond with <code>android.provider.CalendarContract</code>.
     * @param value
     *            The values of the properties as list of {@link Time}.
     */
    public void addTimeListProperty(String key, List<Time> value)
    {
        properties.add(new SyncTimeListEntity(key, value));
    }

    /**
     * Adds a {@link Reminder} entity to the {@link List} of properties.
     * 
     * @param key
     *            The name of the property to correspond with <code>android.provider.CalendarContract</code>.
     * @param value
     *            The value of the properties as integer.
     */
    public void addIntegerProperty(String key, int value)
    {
        // Integer values are always stored as Reminder entities.
        properties.add(new Reminder(key, value));
    }

    /**
     * Adds a {@link TextProperty} to the {@link List} of properties.
     * 
     * @param key
     *            The name of the property to correspond with <code>android.provider.CalendarContract</code>.
     * @param value
     *            The value of the property as {@link String}.
     */
    public void addStringProperty(String key, String value)
    {
        properties.add(new TextProperty(key, value));
    }

    @Override
    public SyncEntity findMatching(SyncEntity core) throws Exception
    {
        return null;
    }

    @Override
    public SyncEntity addEntity(SyncEntity core) throws Exception
    {
        return null;
    }

    @Override
    public void onEtagUpdated(String href, String etag)
    {
    }

    /**
     * Returns null rather than an empty array.
     */
    @Override
    public SyncEntity[] getEntities() throws Exception
    {
        return null;
    }
}
