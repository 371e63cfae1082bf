/*
 * Checks the Firebase helpers under Robolectric. It passes a recording PluginCallback and compares
 * the strings it collected, plus the messages UnityPlayer captured. Each test starts from a fresh
 * activity and an empty message list. The answers list belongs to the instance, and JUnit builds a
 * new instance for each test, so answers never carry over between tests.
 */
package com.taltatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseUtilsTest {

    /**
     * A sign-in link: the reset link in ignoresALinkThatIsNotASignInLink differs only in its mode
     * parameter, and that link is expected to be rejected.
     */
    private static final String LINK = "https://www.taltatia.com/?mode=signIn&oobCode=abc123";

    /** What a PluginCallback was told, as "success: ..." or "error: ...". */
    private final List<String> answers = new ArrayList<>();
    private final PluginCallback callback = new PluginCallback() {
        @Override
        public void onSuccess(String result) {
            answers.add("success: " + result);
        }

        @Override
        public void onError(String errorMessage) {
            answers.add("error: " + errorMessage);
        }
    };

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // UnityPlayer.messages is static, so without this sendsTheInstallReferrerToUnity could
        // read an earlier test's message at index 0.
        UnityPlayer.messages.clear();
    }

    @Test
    public void givesTheSameAppSetIdWithItsScope() {
        FirebaseUtils.getHBID(callback);
        FirebaseUtils.getHBID(callback);
        assertEquals(2, answers.size());
        // 36 characters of lowercase hex and dashes, the 8-4-4-4-12 layout of a UUID string; the
        // second call must give the identical string.
        assertTrue(answers.get(0).matches("success: [0-9a-f-]{36}"));
        assertEquals(answers.get(0), answers.get(1));
        assertEquals(1, FirebaseUtils.getVendorIdScope());
    }

    @Test
    public void sendsEmailVerificationForTheSignedInUser() {
        // The verification mail needs a signed-in user on the default app, so the game's own
        // sign-in is done first.
        FirebaseAuth.getInstance().signInWithEmailLink("ana@example.com", LINK);
        FirebaseUtils.SendEmailVerification(callback);
        assertEquals(List.of("success: ok"), answers);
    }

    @Test
    public void signsInWithAnEmailLinkOnTheSecondaryApp() {
        assertTrue(FirebaseUtils.IsEmailLink(LINK, false));
        assertTrue(FirebaseUtils.processEmailLink("bo@example.com", LINK, callback, false));
        assertEquals(List.of("success: ok"), answers);
        // processEmailLink is expected to sign in on the app named Secondary rather than the
        // default one, so the user is looked up there.
        assertNotNull(FirebaseAuth.getInstance(FirebaseApp.getInstance("Secondary")).getCurrentUser());
    }

    @Test
    public void sendsAPasswordReset() {
        FirebaseUtils.SendResetPassword("ana@example.com", callback);
        assertEquals(List.of("success: ok"), answers);
    }

    @Test
    public void sendsTheInstallReferrerToUnity() {
        FirebaseUtils.CheckReferral();
        String[] message = UnityPlayer.messages.get(0);
        assertEquals("taltatiaPlusSystem", message[0]);
        assertEquals("callbackReferral", message[1]);
        assertEquals("utm_source=google-play&utm_medium=organic", message[2]);
    }

    @Test
    public void reportsMissingAndMalformedEmails() {
        FirebaseUtils.SendResetPassword("", callback);
        FirebaseUtils.SendResetPassword("not-an-email", callback);
        FirebaseUtils.processEmailLink("not-an-email", LINK, callback, false);
        // An empty email is reported as missing and a malformed one as invalid, by both helpers,
        // in the order of the calls.
        assertEquals(List.of("error: ERROR_MISSING_EMAIL", "error: ERROR_INVALID_EMAIL", "error: ERROR_INVALID_EMAIL"), answers);
    }

    @Test
    public void ignoresALinkThatIsNotASignInLink() {
        String reset = "https://www.taltatia.com/?mode=resetPassword&oobCode=abc123";
        assertFalse(FirebaseUtils.IsEmailLink(reset, false));
        assertFalse(FirebaseUtils.processEmailLink("ana@example.com", reset, callback, false));
        // A rejected link must not reach the callback at all, neither as success nor as error.
        assertTrue(answers.isEmpty());
    }
}
