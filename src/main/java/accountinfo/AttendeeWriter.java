package accountinfo;

import java.util.Iterator;

import accounts.AccountServiceException;
import entities.SettingEntry;

/**
 * The description of an account's provider: its key, the domains (tags) it serves, its servers and further settings. It
 * is the library's account descriptor {@link g2.d_2}, under readable names.
 */
public interface AttendeeWriter extends g2.d_2
{
    String key() throws AccountServiceException;

    String[] tags();

    Iterator<AccountInfo> servers() throws AccountServiceException;

    Iterator<SettingEntry> settings();

    if_.a_2 options();

    @Override
    String name();


    /**
     * When the description was last changed; unknown (the epoch) unless the description tells.
     */
    default datetime.ReminderEntity lastModified()
    {
        return new datetime.ReminderEntity(0);
    }


    @Override
    default String i()
    {
        try
        {
            return key();
        }
        catch (AccountServiceException e)
        {
            throw new IllegalStateException(e);
        }
    }


    @Override
    default String[] j()
    {
        return tags();
    }


    @SuppressWarnings("unchecked")
    @Override
    default Iterator<g2.e_2> l()
    {
        try
        {
            return (Iterator<g2.e_2>) (Iterator<?>) servers();
        }
        catch (AccountServiceException e)
        {
            throw new IllegalStateException(e);
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    default Iterator<nb.g_2> m()
    {
        return (Iterator<nb.g_2>) (Iterator<?>) settings();
    }


    @Override
    default if_.a_2 n()
    {
        return options();
    }
}
