// Stand-in for ga.p_2, a shortened HTTP library type: user credentials, a user name (a) and a password
// (b).
package ga;

public interface p_2
{
    CharSequence a();

    CharSequence b();
}
