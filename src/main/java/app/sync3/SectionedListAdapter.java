/*
 * Combines several ListAdapters into one list, each shown after a header row. Every row position
 * maps to a packed long id holding the section index in the upper 32 bits and the child index in
 * the lower 32, with -1 as the child of a header. recomputeItemIds rebuilds this table, each
 * section's start position and its view type offset whenever a section is added or a section
 * adapter reports a change. All row lookups go through that table, and this adapter's observers
 * are notified after each rebuild.
 */
package app.sync3;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SectionedListAdapter<T extends ListAdapter> implements ListAdapter
{

    /**
     * This interface can be used to display headers for each section of the {@link SectionedListAdapter}
     *
     */
    public interface HeaderBinder
    {
        void bindHeader(View view, int position);
    }

    /**
     * start is the list position of the section's first child, index its place in sections, and
     * viewTypeOffset the first view type number its rows use.
     */
    private class Section
    {
        public Section(T adapter, HeaderBinder binder, String header, int start, int index, int viewTypeOffset)
        {
            this.adapter = adapter;
            this.binder = binder;
            this.title = header;
            this.start = start;
            this.index = index;
            this.viewTypeOffset = viewTypeOffset;
        }

        final T adapter;
        final HeaderBinder binder;
        final String title;
        int start;
        int index;
        int viewTypeOffset;
    }

    private final int headerLayoutId;
    private final List<Section> sections = new ArrayList<Section>(8);
    /**
     * One entry per row, mapping position to packed id.
     */
    private final List<Long> itemIds = new ArrayList<Long>(128);
    /**
     * Never changed from true in this class, so every section gets a header even when it has no
     * rows.
     */
    private boolean showEmptySections = true;
    /**
     * View type 0 is reserved for headers, so counting starts at 1.
     */
    private int viewTypeCount = 1;
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>(8);
    private LayoutInflater inflater;

    public SectionedListAdapter(Context context, int headerLayoutId)
    {
        this.headerLayoutId = headerLayoutId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        recomputeItemIds();

    }

    /**
     * With empty sections shown, sections of 3 and 2 rows get starts 1 and 5 and ids [h0, 0/0,
     * 0/1, 0/2, h1, 1/0, 1/1], seven rows in all; the header id is added before the children so it
     * takes the position just before start.
     */
    private void recomputeItemIds()
    {
        itemIds.clear();
        viewTypeCount = 1;
        int count1 = sections.size();
        for (int i1 = 0, n1 = 0; i1 < count1; i1++)
        {
            Section section = sections.get(i1);
            section.viewTypeOffset = viewTypeCount;
            viewTypeCount += section.adapter.getViewTypeCount();
            int count2 = section.adapter.getCount();
            if (showEmptySections || count2 > 0)
            {
                n1++;
            }
            section.start = n1;
            section.index = i1;
            n1 += count2;
            if (showEmptySections || count2 > 0)
            {
                itemIds.add(Long.valueOf(packItemId(i1, -1))); // placeholder for the section header
            }
            for (int i2 = 0, count3 = section.adapter.getCount(); i2 < count3; i2++)
            {
                itemIds.add(Long.valueOf(packItemId(section.index, i2)));
            }

        }
    }

    /**
     * A header id has all lower 32 bits set, which the int cast turns into -1.
     */
    public static int getChildIndex(long id)
    {
        return (int) (id & 0xffffffffL);
    }

    /**
     * Example: section 2, child 5 gives 0x0000000200000005; a child of -1 is masked to 0xffffffff
     * so its sign bits do not reach the section part.
     */
    private static long packItemId(long section, int child)
    {
        return (section << 32) + (child & 0xffffffffL);
    }

    /**
     * The mask drops any sign bits brought in by the arithmetic shift.
     */
    public static long getSectionIndex(long packedId)
    {
        return (packedId >> 32) & 0xffffffffL;
    }

    /**
     * Header rows are disabled, so not every row is enabled.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    /**
     * Appends a section and registers sectionObserver on its adapter so later size changes rebuild
     * the table; recomputeItemIds then recalculates start, index and view type offsets,
     * overwriting the values passed to Section here.
     */
    public void addSection(T adapter, HeaderBinder binder, String header)
    {
        sections.add(new Section(adapter, binder, header, showEmptySections || adapter.getCount() > 0 ? getCount() + 1 : getCount(), sections.size(), viewTypeCount));
        adapter.registerDataSetObserver(sectionObserver);
        viewTypeCount += adapter.getViewTypeCount();
        recomputeItemIds();
        sectionObserver.onChanged();
    }

    /**
     * Returns null for a header row, else the adapter of the row's section.
     */
    public T getSectionAdapter(int position)
    {
        long packed = getItemId(position);
        return getChildIndex(packed) == -1L ? null : sections.get((int) getSectionIndex(packed)).adapter;
    }

    /**
     * Child position inside its section, e.g. position 6 in a section starting at 5 gives 1; -1
     * for headers.
     */
    public int getPositionInSection(int position)
    {
        long packed = getItemId(position);
        return getChildIndex(packed) == -1L ? -1 : position - sections.get((int) getSectionIndex(packed)).start;
    }

    /**
     * The last section's start already counts every header and row before it, so adding its size
     * gives the total.
     */
    @Override
    public int getCount()
    {
        int n = sections.size();
        if (n == 0)
        {
            return 0;
        }
        Section last = sections.get(n - 1);
        return last.start + last.adapter.getCount();
    }

    @Override
    public Object getItem(int position)
    {
        long packed = getItemId(position);
        int index = getChildIndex(packed);
        if (index == -1)
        {
            // it's a header
            return null;
        }
        Section section = sections.get((int) getSectionIndex(packed));
        return section.adapter.getItem(position - section.start);
    }

    @Override
    public long getItemId(int position)
    {
        return itemIds.get(position);
    }

    /**
     * Example: section adapters reporting 2 and 3 view types get offsets 1 and 3, for 6 types in
     * all; a row of type 1 in the second section becomes 4.
     */
    @Override
    public int getItemViewType(int position)
    {
        long packed = getItemId(position);
        int index = getChildIndex(packed);
        long sectionIndex = getSectionIndex(packed);

        if (index == -1)
        {
            // it's a header
            return 0;
        }
        // views from different sections with different view types will have unique keys
        Section section = sections.get((int) sectionIndex);
        return section.viewTypeOffset + section.adapter.getItemViewType(position - section.start);
    }

    /**
     * Headers inflate headerLayoutId, show the section title in android.R.id.title and then pass
     * the view and section index to the section's HeaderBinder; other rows are delegated with the
     * position made relative to the section start.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        long packed = getItemId(position);
        int index = getChildIndex(packed);
        Section section = sections.get((int) getSectionIndex(packed));
        if (index == -1)
        {
            // it's a header
            if (convertView == null)
            {
                convertView = inflater.inflate(headerLayoutId, parent, false);
            }
            ((TextView) convertView.findViewById(android.R.id.title)).setText(section.title);
            section.binder.bindHeader(convertView, section.index);
            return convertView;
        }
        return section.adapter.getView(position - section.start, convertView, parent);
    }

    @Override
    public int getViewTypeCount()
    {
        return viewTypeCount;
    }

    /**
     * Ids encode section and child index, not item identity, so they are not stable.
     */
    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    /**
     * With empty sections shown, the adapter is empty only when it has no sections; otherwise when
     * it has no rows.
     */
    @Override
    public boolean isEmpty()
    {
        return getCount() == 0 && !showEmptySections || showEmptySections && sections.size() == 0;
    }

    @Override
    public boolean isEnabled(int position)
    {
        long packed = getItemId(position);
        int index = getChildIndex(packed);
        Section section = sections.get((int) getSectionIndex(packed));
        return index != -1 && section.adapter.isEnabled(position - section.start);
    }

    /**
     * Lets callers force views to be rebound without any section changing, such as headers whose
     * text depends on the time.
     */
    public void notifyObservers()
    {
        for (DataSetObserver observer : observers)
        {
            observer.onChanged();
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        observers.remove(observer);
    }

    // observer to adjust the offsets of sections if the size of a section changes
    private DataSetObserver sectionObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            // Both callbacks rebuild the table before forwarding, so observers see positions that
            // match the current section sizes.
            recomputeItemIds();
            for (DataSetObserver observer : observers)
            {
                observer.onChanged();
            }
        }

        @Override
        public void onInvalidated()
        {
            recomputeItemIds();
            for (DataSetObserver observer : observers)
            {
                observer.onInvalidated();
            }
        }
    };
}
