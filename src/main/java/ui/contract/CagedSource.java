/*
 * A source that hands out a Cage of its items and can be reset.
 */
package ui.contract;

import org.dmfs.pigeonpost.Cage;

public interface CagedSource<T>
{
    public Cage<T> getCage();

    public void reset();

    interface Receiver<T>
    {
        void accept(T item);
    }
}
