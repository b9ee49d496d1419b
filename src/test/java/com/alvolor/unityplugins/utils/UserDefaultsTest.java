/*
 * Checks UserDefaults before and after init. Before init, writes are dropped and reads return the
 * given default or null. After init(context, "settings"), values land in the SharedPreferences
 * file of that name.
 */
package com.alvolor.unityplugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDefaultsTest
{
    /**
     * Runs both before and after each test because PREFERENCES is static; clearing it puts
     * UserDefaults back to uninitialised.
     */
    @Before
    @After
    public void forgetInit() throws Exception
    {
        Field preferences = UserDefaults.class.getDeclaredField("PREFERENCES");
        preferences.setAccessible(true);
        preferences.set(null, null);
    }

    @Test
    public void beforeInitDefaultsComeBackAndNothingIsWritten()
    {
        Context context = RuntimeEnvironment.getApplication();

        UserDefaults.setBoolean("music", false);
        UserDefaults.addToStringSet("friends", "ann", 3);

        assertTrue(UserDefaults.getBoolean("music", true));
        assertNull(UserDefaults.getStringSet("friends"));
        assertTrue(context.getSharedPreferences("settings", 0).getAll().isEmpty());
    }

    @Test
    public void valuesAreKeptInTheAppsPreferences()
    {
        Context context = RuntimeEnvironment.getApplication();
        UserDefaults.init(context, "settings");

        UserDefaults.setBoolean("music", false);
        for (String friend : Arrays.asList("ann", "bob", "cy", "dee"))
        {
            // With a limit of 3, "dee" is not added, because the set already holds ann, bob and
            // cy.
            UserDefaults.addToStringSet("friends", friend, 3);
        }

        assertFalse(UserDefaults.getBoolean("music", true));
        assertEquals(new HashSet<String>(Arrays.asList("ann", "bob", "cy")), UserDefaults.getStringSet("friends"));
        // Reading the preferences file directly shows the value is stored under the same key.
        assertFalse(context.getSharedPreferences("settings", 0).getBoolean("music", true));

        UserDefaults.remove("music");
        // remove deletes the key from the file, so contains returns false.
        assertFalse(context.getSharedPreferences("settings", 0).contains("music"));
    }
}
