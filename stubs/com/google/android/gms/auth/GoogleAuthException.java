// Stand-in for Google Play services' sign-in service, which can't run here: accounts come from Android's AccountManager.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
    public GoogleAuthException(String message)
    {
        super(message);
    }
}
