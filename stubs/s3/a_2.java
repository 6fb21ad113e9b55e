// Stand-in for s3.a_2, a shortened reactive-streams library class: a list that is only appended to,
// kept in linked arrays of the given capacity. c appends, d puts an entry in the first slot, a delivers
// the entries (s3.i_2 signals) to an observer until one ends the stream (then true).
package s3;

import a3.n_2;

public final class a_2<T>
{
    private final int capacity;
    private final Object[] head;
    private Object[] tail;
    private int offset;


    public a_2(int capacity)
    {
        this.capacity = capacity;
        this.head = new Object[capacity + 1];
        this.tail = head;
    }


    public void c(T entry)
    {
        if (offset == capacity)
        {
            Object[] next = new Object[capacity + 1];
            tail[capacity] = next;
            tail = next;
            offset = 0;
        }
        tail[offset++] = entry;
    }


    public void d(T entry)
    {
        head[0] = entry;
        if (head == tail && offset == 0)
        {
            offset = 1;
        }
    }


    public <U> boolean a(n_2<? super U> observer)
    {
        Object[] array = head;
        while (array != null)
        {
            for (int i = 0; i < capacity; ++i)
            {
                Object entry = array[i];
                if (entry == null)
                {
                    break;
                }
                if (i_2.<U>a(entry, observer))
                {
                    return true;
                }
            }
            array = (Object[]) array[capacity];
        }
        return false;
    }
}
