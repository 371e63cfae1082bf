/*
 * Static entry points called from Unity that wrap Firebase Auth, the App Set ID API and the Play
 * Install Referrer API, reporting outcomes asynchronously through PluginCallback or
 * UnitySendMessage. Email verification and password reset build identical ActionCodeSettings and
 * report failures as a FirebaseAuthException error code, or "Failure" for other exceptions. The
 * email-link methods use a FirebaseApp named "Secondary", which must already be initialized or
 * FirebaseApp.getInstance throws. getHBID stores the App Set ID scope in a static field that
 * getVendorIdScope reads back.
 */
package com.taltatia;

import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayer;

public class FirebaseUtils {
    private static final String TAG = "chanka";
    /**
     * Stays 0 until a getHBID call succeeds, then holds the scope from the most recent success.
     */
    public static int s_vendorIdScope = 0;

    /**
     * Returns 0 if called before getHBID has succeeded.
     */
    public static int getVendorIdScope() {
        return s_vendorIdScope;
    }

    /**
     * UnityPlayer.currentActivity must be set, since its application context builds the client;
     * exactly one of the callback's methods fires when the task completes.
     */
    public static void getHBID(PluginCallback callback) {
        // Fetches the App Set ID; its scope is kept in s_vendorIdScope
        @NonNull
        AppSetIdClient client = AppSet.getClient(UnityPlayer.currentActivity.getApplicationContext());
        Task<AppSetIdInfo> task = client.getAppSetIdInfo();
        task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
            @Override
            public void onSuccess(AppSetIdInfo info) {
                // Stored before the callback runs, so getVendorIdScope called from within
                // onSuccess already sees the new scope.
                s_vendorIdScope = info.getScope();
                String id = info.getId();
                callback.onSuccess(id);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // No retry: the failure is recorded to Crashlytics and only the exception message
                // is passed back.
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, "Error getting App Set ID info: " + e.getMessage());
                callback.onError(e.getMessage());
            }
        });
    }

    /**
     * A user must be signed in on the default FirebaseAuth instance; getCurrentUser() returning
     * null would throw here before any callback is registered.
     */
    public static void SendEmailVerification(PluginCallback callback) {
        Log.d(TAG, "SendEmailVerification ");
        // With handleCodeInApp false the link is opened outside the app; the Android package is
        // offered for install when missing, with minimum version "1".
        ActionCodeSettings actionCodeSettings = ActionCodeSettings.newBuilder()
                .setHandleCodeInApp(false)
                .setAndroidPackageName(
                        "com.taltatia.mainhub",
                        true, /* installIfNotAvailable */
                        "1" /* minimumVersion */)
                .setIOSBundleId("com.taltatia.mainhub")
                .setUrl("https://www.taltatia.com/")
                .build();


        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification(actionCodeSettings).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Email sent.");
                    callback.onSuccess("ok");
                } else {
                    // On an unsuccessful task getException() holds the cause.
                    Log.d(TAG, "Email sent fail. " + task.getException().getMessage());

                    Exception exception = task.getException();
                    // Stays "Failure" unless the cause is a FirebaseAuthException, whose
                    // getErrorCode() string is reported instead.
                    String errorCode = "Failure";
                    if( exception instanceof FirebaseAuthException)
                    {
                        FirebaseAuthException authException = (FirebaseAuthException) exception;
                        errorCode = authException.getErrorCode();
                    }

                    Log.d(TAG, "Email sent fail2. " + errorCode);
                    callback.onError(errorCode);
                }
            }
        });
    }

    /**
     * The second parameter is ignored; only the link's format is checked against the "Secondary"
     * app, without signing in.
     */
    public static boolean IsEmailLink(String emailLink, boolean unused)
    {
        FirebaseAuth secondaryAuth = FirebaseAuth.getInstance( FirebaseApp.getInstance("Secondary") );
        return secondaryAuth.isSignInWithEmailLink( emailLink );
    }

    /**
     * The boolean return is synchronous: true means sign-in has started and the callback will fire
     * later, false means the link was rejected and the callback is never called. The last
     * parameter is ignored.
     */
    public static boolean processEmailLink(String email, String emailLink, PluginCallback callback, boolean unused)
    {
        FirebaseAuth secondaryAuth = FirebaseAuth.getInstance(FirebaseApp.getInstance("Secondary"));

        if( secondaryAuth.isSignInWithEmailLink(emailLink))
        {
            secondaryAuth.signInWithEmailLink(email, emailLink).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful())
                    {
                        // isNewUser is only logged; the callback always receives "ok" on success.
                        Log.d(TAG, "chanka processEmailLink Successfully signed in with email link! " + task.getResult().getAdditionalUserInfo().isNewUser());

                        callback.onSuccess("ok");
                    } else
                    {
                        // Failure is mapped to an error code the same way as in
                        // SendEmailVerification.
                        Exception exception = task.getException();
                        String errorCode = "Failure";
                        if( exception instanceof FirebaseAuthException)
                        {
                            FirebaseAuthException authException = (FirebaseAuthException) exception;
                            errorCode = authException.getErrorCode();
                        }

                        Log.e(TAG, "Error signing in with email link", task.getException());
                        Log.d(TAG, "chanka processEmailLink Error signing in with email link "+ errorCode);
                        callback.onError(errorCode);
                    }
                }
            });

            return true;
        }
        else
        {
            // No callback is invoked on this branch; callers learn of it only from the false
            // return.
            Log.d(TAG, "chanka  processEmailLink emailLink not valid " + emailLink);
        }

        return false;
    }


    /**
     * Uses the default FirebaseAuth instance, not "Secondary", and needs no signed-in user.
     */
    public static void SendResetPassword(String email, PluginCallback callback) {

        if(email == null || email.isEmpty())
        {
            // Null or empty email is rejected synchronously, before Firebase is called.
            callback.onError("ERROR_MISSING_EMAIL");
            return;
        }

        Log.d(TAG, "Email start " + email);
        ActionCodeSettings actionCodeSettings = ActionCodeSettings.newBuilder()
                .setHandleCodeInApp(false)
                .setAndroidPackageName(
                        "com.taltatia.mainhub",
                        true, /* installIfNotAvailable */
                        "1" /* minimumVersion */)
                .setIOSBundleId("com.taltatia.mainhub")
                .setUrl("https://www.taltatia.com/")
                .build();

        FirebaseAuth.getInstance().sendPasswordResetEmail(email, actionCodeSettings)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "Email sent.");
                            callback.onSuccess("ok");
                        } else {
                            Log.d(TAG, "Email sent fail. " + task.getException().getMessage());

                            // The error code is derived as in SendEmailVerification.
                            Exception exception = task.getException();
                            String errorCode = "Failure";
                            if( exception instanceof FirebaseAuthException)
                            {
                                FirebaseAuthException authException = (FirebaseAuthException) exception;
                                errorCode = authException.getErrorCode();
                            }

                            Log.d(TAG, "Email sent fail2. " + errorCode);
                            callback.onError(errorCode);
                        }
                    }
                });
    }

    /**
     * Fire-and-forget: nothing is returned, and the referrer string reaches Unity only through
     * UnitySendMessage to a fixed GameObject and method.
     */
    public static void CheckReferral(){

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(UnityPlayer.currentActivity.getApplicationContext()).build();

        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only OK is handled; any other response code skips straight to endConnection, so
                // Unity gets no message.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established, proceed to retrieve InstallReferrer
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrerUrl = response.getInstallReferrer();

                            Log.d(TAG, "chanka InstallReferrer " + referrerUrl);

                            UnityPlayer.UnitySendMessage("taltatiaPlusSystem", "callbackReferral", referrerUrl);
                        } catch (RemoteException e) {
                            // On either exception only a log line is written and Unity receives no
                            // message.
                            Log.d(TAG, "InstallReferrer Remote Exception, using InstallReferrer from intent.");
                        } catch (Exception e) {
                            Log.d(TAG, "InstallReferrer Exception: " + e.getMessage() + ", using InstallReferrer from intent");
                        }

                        break;
                }
                // The connection is closed after every setup result, so each CheckReferral call
                // uses a fresh client once.
                referrerClient.endConnection();
            }

            // A disconnect is left unhandled; no reconnection is attempted.
            @Override
            public void onInstallReferrerServiceDisconnected() {

            }

        });
    }
}
