package com.taltevel.smoothsetup.utils;

import android.os.Bundle;

import com.taltevel.smoothsetup.model.Account;

/**
 * The result of validating account settings: the account, extras for its setup and the credentials it was validated
 * with. It can put itself into a Box.
 */
public interface AccountResult extends r6.a_2<AccountResult>
{
    Account getAccount();

    Bundle getExtras();

    ga.p_2 getSource();
}
