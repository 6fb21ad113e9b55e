package app.sync3;

import android.widget.ListAdapter;

/**
 * {@link android.widget.ListAdapter} which enables/disables some of its entries and that can be reset.
 */
public interface SelectableListAdapter extends ListAdapter
{
    /**
     * Returns <code>true</code> if the entry at the given position is selectable, <code>false</code> otherwise.
     * 
     * @param position
     *         The index of the list entry to check.
     * @return <code>true</code> if the entry at the given position is selectable, <code>false</code> otherwise.
     */
    public boolean isSelectable(int position);


    /**
     * Resets this adapter.
     */
    public void reset();
}
