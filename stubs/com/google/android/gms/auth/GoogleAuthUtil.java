// Stand-in for Google Play services' sign-in service, which can't run here: accounts come from Android's AccountManager.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil
{
    /** The token that AccountManager holds for the Google account and scope. */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException
    {
        String token;
        try
        {
            token = AccountManager.get(context).blockingGetAuthToken(new Account(accountName, "com.google"), scope, true);
        }
        catch (android.accounts.OperationCanceledException | android.accounts.AuthenticatorException e)
        {
            throw new GoogleAuthException(e.toString());
        }
        // When the user must still consent, this stub throws a plain GoogleAuthException, unlike
        // Play services, which throws UserRecoverableAuthException.
        if (token == null)
        {
            throw new GoogleAuthException("No token for " + accountName + " and " + scope);
        }
        return token;
    }

    public static void invalidateToken(Context context, String token)
    {
        AccountManager.get(context).invalidateAuthToken("com.google", token);
    }
}
