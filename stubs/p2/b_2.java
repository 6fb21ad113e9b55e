// Stand-in for p2.b_2, a shortened library type of the setup wizard: the validator that checks account
// settings with the given credentials and gives the validated account.
package p2;

import com.taltevel.smoothsetup.utils.AccountResult;

public interface b_2
{
    AccountResult a(g2.d_2 accountSettings, ga.p_2 credentials) throws Exception;
}
