// Stand-in for t4.a_2, the sync library's item keys (shortened name): d is the key of an item's
// account.
package t4;

import android.accounts.Account;

public final class a_2
{
    public static final xml.CodecRegistry<Account> d = xml.CodecRegistry.f(wf.b_2.a("account"), null, null);

    private a_2()
    {
    }
}
