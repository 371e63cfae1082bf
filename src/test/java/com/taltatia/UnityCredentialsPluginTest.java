/*
 * Checks the credentials plug-in's package lookups and its write-then-read round trips through the
 * content provider. Before each test a fresh Robolectric activity becomes
 * UnityPlayer.currentActivity. isPackageInstalled and NfxJavaUtils.isAppInstalled are expected to
 * agree on what the device has. isInstalled is expected to turn true only after WriteInstalled has
 * recorded the package.
 */
package com.taltatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityCredentialsPluginTest {

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void tellsWhetherAPackageIsOnTheDevice() {
        // Robolectric's package manager knows the test app's own package, so it is one sure to be
        // present.
        String own = UnityPlayer.currentActivity.getPackageName();
        assertTrue(UnityCredentialsPlugin.isPackageInstalled(own));
        assertTrue(NfxJavaUtils.isAppInstalled(own));
        assertFalse(UnityCredentialsPlugin.isPackageInstalled("com.example.absent"));
        assertFalse(NfxJavaUtils.isAppInstalled("com.example.absent"));
    }

    @Test
    public void marksAPackageInstalledThroughTheProvider() {
        assertFalse(UnityCredentialsPlugin.isInstalled("com.example.game"));
        UnityCredentialsPlugin.WriteInstalled("com.example.game");
        assertTrue(UnityCredentialsPlugin.isInstalled("com.example.game"));
    }

    @Test
    public void readsCredentialsBackThroughTheProvider() throws Exception {
        UnityCredentialsPlugin.WriteCredentials("ana", "secret", "1700000000");
        // getCredentials gives one JSON object whose three fields come back as the strings
        // written, the timestamp included.
        JSONObject credentials = new JSONObject(UnityCredentialsPlugin.getCredentials());
        assertEquals("ana", credentials.getString("username"));
        assertEquals("secret", credentials.getString("password"));
        assertEquals("1700000000", credentials.getString("timestamp"));
    }

    @Test
    public void readsValuesBackThroughTheProvider() {
        UnityCredentialsPlugin.WriteValues("logout_stamp", "1700000123");
        // Two keys are written so the reads show that each key keeps its own value rather than the
        // last write answering both.
        UnityCredentialsPlugin.WriteValues("level", "7");
        assertEquals("1700000123", UnityCredentialsPlugin.getValues("logout_stamp"));
        assertEquals("7", UnityCredentialsPlugin.getValues("level"));
    }
}
