// Stand-in for Google Play services' sign-in service, which can't run here: accounts come from Android's AccountManager.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient
{
    /** Android's account chooser for Google accounts. */
    public Intent getSignInIntent()
    {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
    }

    public Task<Void> signOut()
    {
        GoogleSignIn.lastSignedInAccount = null;
        return Tasks.forResult(null);
    }
}
