// Stand-in for the XML object library's element path: the names of the elements enclosing the one being
// read, outermost first.
package pull;

import java.util.ArrayList;
import java.util.List;

import xml.QName;

public class XmlPath
{
    private final List<QName> names = new ArrayList<QName>(8);


    void push(QName name)
    {
        names.add(name);
    }


    void pop()
    {
        names.remove(names.size() - 1);
    }


    void truncate(int depth)
    {
        while (names.size() > depth)
        {
            names.remove(names.size() - 1);
        }
    }


    public int depth()
    {
        return names.size();
    }


    @Override
    public String toString()
    {
        return names.toString();
    }
}
