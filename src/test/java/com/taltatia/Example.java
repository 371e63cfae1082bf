package com.taltatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import dalvik.system.CloseGuard;

import com.google.firebase.auth.FirebaseAuth;
import com.taltatia.mortar.GooglePlayBilling;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Unity's part, and no more. It makes the game's activity, hands in a callback,
 * calls each job as a game's scripts do, and prints what comes back; UnityPlayer prints each
 * message. Robolectric hosts Android code only through its runner, so this runs as a test class,
 * started by the README's example command and left out of the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static void print(String line) {
        System.out.println(line);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // the plug-in leaves its cursors to the collector: keep the leak warnings out of the output
        CloseGuard.setEnabled(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set as Unity sets it, before the first plug-in call.
        UnityPlayer.currentActivity = activity;
        PluginCallback callback = new PluginCallback() {
            @Override
            public void onSuccess(String result) {
                print("callback onSuccess: " + result);
            }

            @Override
            public void onError(String errorMessage) {
                print("callback onError: " + errorMessage);
            }
        };

        print("== Billing");
        // The text follows the JVM's default locale: €4.49 under US, 4,49 € under Germany.
        print("FormatPrice(EUR, 4.49): " + GooglePlayBilling.FormatPrice("EUR", 4.49f));
        // SetActivity comes before Initialize, the order GooglePlayBillingTest also keeps.
        GooglePlayBilling.SetActivity(activity);
        print("Initialize: " + GooglePlayBilling.Initialize() + ", IsInitialized: " + GooglePlayBilling.IsInitialized());
        print("Connect: " + GooglePlayBilling.Connect() + ", IsConnected: " + GooglePlayBilling.IsConnected());
        // Each Unity message is {object, method, text}; nothing may be sent between this query and
        // the read below, which takes the last one.
        GooglePlayBilling.QueryProducts("premium", "subs", "coins_small", "coins_large");
        // the game keeps the products' JSON from its OnQueryProducts message
        String products = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2];
        print("HasQueriedProducts: " + GooglePlayBilling.HasQueriedProducts());
        GooglePlayBilling.QueryPurchases("subs");
        print("HasQueriedPurchases: " + GooglePlayBilling.HasQueriedPurchases());
        GooglePlayBilling.QueryRecords("inapp");
        print("HasQueriedRecords: " + GooglePlayBilling.HasQueriedRecords());
        // The first offer of the first product: the premium monthly base plan.
        String offerToken = new JSONObject(products).getJSONArray("products").getJSONObject(0)
                .getJSONArray("offers").getJSONObject(0).getString("token");
        print("LaunchBillingByProductIdAndOfferId: " + GooglePlayBilling.LaunchBillingByProductIdAndOfferId("premium", "monthly", "free-week"));
        // idle runs the flow's outcome, which is posted to the main looper; without it
        // OnUpdatePurchases would not have come yet.
        idle();
        print("LaunchBillingByProductIdAndOfferToken: " + GooglePlayBilling.LaunchBillingByProductIdAndOfferToken("premium", offerToken));
        idle();
        print("LaunchBillingIAP: " + GooglePlayBilling.LaunchBillingIAP("coins_small"));
        idle();
        // No flow was paid, so this token matches no owned purchase and the store answers not
        // owned.
        print("Acknowledge: " + GooglePlayBilling.Acknowledge("token-of-no-purchase"));
        print("Consume: " + GooglePlayBilling.Consume("token-of-no-purchase"));
        GooglePlayBilling.testConsumePurchase("token-of-no-purchase");

        print("== Account and device");
        FirebaseUtils.getHBID(callback);
        print("getVendorIdScope: " + FirebaseUtils.getVendorIdScope());
        String link = "https://www.taltatia.com/?mode=signIn&oobCode=code-from-the-mail";
        // the game's own sign-in, on the default app
        FirebaseAuth.getInstance().signInWithEmailLink("player@example.com", link);
        FirebaseUtils.SendEmailVerification(callback);
        print("IsEmailLink: " + FirebaseUtils.IsEmailLink(link, false));
        // With false the sign-in lands on the app named Secondary, as FirebaseUtilsTest checks.
        print("processEmailLink: " + FirebaseUtils.processEmailLink("player@example.com", link, callback, false));
        FirebaseUtils.SendResetPassword("player@example.com", callback);
        FirebaseUtils.CheckReferral();

        print("== Shared credentials");
        String own = activity.getPackageName();
        print("isAppInstalled(" + own + "): " + NfxJavaUtils.isAppInstalled(own));
        print("isPackageInstalled(com.example.absent): " + UnityCredentialsPlugin.isPackageInstalled("com.example.absent"));
        // Written through the provider and read back through it.
        UnityCredentialsPlugin.WriteInstalled("com.example.othergame");
        print("isInstalled(com.example.othergame): " + UnityCredentialsPlugin.isInstalled("com.example.othergame"));
        UnityCredentialsPlugin.WriteCredentials("player", "secret", "1765500000");
        print("getCredentials: " + UnityCredentialsPlugin.getCredentials());
        UnityCredentialsPlugin.WriteValues("logout_stamp", "1765503600");
        print("getValues(logout_stamp): " + UnityCredentialsPlugin.getValues("logout_stamp"));
    }
}
