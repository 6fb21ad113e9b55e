// Stand-in for fa.i_2, a shortened HTTP library exception: the server refused the request's credentials
// (401 Unauthorized); the user can fix it by giving other credentials.
package fa;

import java.io.IOException;

public class i_2 extends IOException
{
    public i_2(String message)
    {
        super(message);
    }
}
