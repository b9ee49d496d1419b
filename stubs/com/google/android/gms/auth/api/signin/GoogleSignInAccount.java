// Stand-in for Google Play services' sign-in service, which can't run here: accounts come from Android's AccountManager.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount
{
    private final Account account;

    GoogleSignInAccount(Account account)
    {
        this.account = account;
    }

    public Account getAccount()
    {
        return account;
    }
}
