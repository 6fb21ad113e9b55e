// Stand-in for ua.b_2, a shortened HTTP library class: b is the product token of the platform the
// client runs on (the Java runtime's name and version).
package ua;

import nb.x_2;

public final class b_2
{
    public final static x_2 b = new x_2(
        System.getProperty("java.vm.name", "Java").replace(' ', '-'),
        System.getProperty("java.vm.version"));


    private b_2()
    {
    }
}
