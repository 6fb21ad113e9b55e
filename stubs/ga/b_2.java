// Stand-in for ga.b_2, a shortened HTTP library class: an authentication challenge of a server (its
// WWW-Authenticate header; a() gives it).
package ga;

public final class b_2
{
    private final String challenge;


    public b_2(String challenge)
    {
        this.challenge = challenge;
    }


    public String a()
    {
        return challenge;
    }
}
