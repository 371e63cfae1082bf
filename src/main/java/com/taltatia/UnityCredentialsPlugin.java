/*
 * Static helpers called from Unity that write this app's "credentials" and "values"
 * SharedPreferences and read such data back through the content provider authority that
 * CredentialsProvider also uses. Writes go straight to preferences, except WriteInstalled, which
 * goes through the provider's insert. getCredentials returns a JSON string with username, password
 * and timestamp, and getValues returns one string. Which preferences a read reaches depends on
 * which installed app holds that provider authority.
 */
package com.taltatia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class UnityCredentialsPlugin {


    /**
     * Tests only whether the key exists in the local "credentials" file, which
     * CredentialsProvider.insert fills; unlike isPackageInstalled it never asks PackageManager.
     */
    public static boolean isInstalled(String packageName) {

        Context context = UnityPlayer.currentActivity.getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences(
                "credentials", Context.MODE_PRIVATE);

        String result = sp.getString(packageName, null);
        return result != null;
    }

    public static boolean isPackageInstalled(String packageName) {

        PackageManager pm = UnityPlayer.currentActivity.getApplicationContext().getPackageManager();

        try
        {
            // Flags 0; any exception, including NameNotFoundException, yields false.
            pm.getApplicationInfo(packageName, 0);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Writes the same "values" file that the provider's non-credentials branch reads, so a key set
     * here can be returned by getValues through the provider.
     */
    public static void WriteValues(String key, String value) {
        Context context = UnityPlayer.currentActivity;
        SharedPreferences sp = context.getSharedPreferences(
                "values", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void WriteInstalled(String packageName) 
    {
        ContentValues values = new ContentValues();
        // The provider never reads ContentValues; only the Uri path decides what is stored.
        values.put("chanka", "hola");

        Context context = UnityPlayer.currentActivity;
        Context applicationContext = context.getApplicationContext();
        ContentResolver contentResolver = applicationContext.getContentResolver();
        try {
            // For com.example.app the Uri ends in installed/com.example.app; any exception, such
            // as no provider being registered, is swallowed, so the caller gets no signal.
            contentResolver.insert(Uri.parse("content://com.taltatia.credentialsprovider/installed/" + packageName), values);
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * The keys match the column names the provider returns; apply() commits asynchronously.
     */
    public static void WriteCredentials(String userName, String password, String timestamp) {
        Context context = UnityPlayer.currentActivity;
        SharedPreferences sp = context.getSharedPreferences(
                "credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("username", userName);
        editor.putString("password", password);
        editor.putString("timestamp", timestamp);
        editor.apply();
    }

    public static String getCredentials() {
        Context context = UnityPlayer.currentActivity;
        Context applicationContext = context.getApplicationContext();
        ContentResolver contentResolver = applicationContext.getContentResolver();


        try {
            // These empty strings are kept only when the cursor is null or has no rows.
            String username = "";
            String password = "";
            String timestamp = "";

            // try-with-resources closes the cursor before the JSON is built.
            try (Cursor cursor = contentResolver.query(Uri.parse("content://com.taltatia.credentialsprovider/credentials"), null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    username = cursor.getString(cursor.getColumnIndex("username"));
                    password = cursor.getString(cursor.getColumnIndex("password"));
                    timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            jsonObject.put("timestamp", timestamp);
            return jsonObject.toString();
        }
        catch (Exception e)
        {
            // Any failure, such as a missing provider, returns "" instead of JSON, which callers
            // can test for.
            e.printStackTrace();
            return "";
        }

    }

    public static String getValues(String key) 
    {
        Context context = UnityPlayer.currentActivity;
        Context applicationContext = context.getApplicationContext();
        ContentResolver contentResolver = applicationContext.getContentResolver();

        Uri allValues = Uri.parse("content://com.taltatia.credentialsprovider/values");
        // withAppendedPath encodes the key as the second path segment the provider looks up;
        // exceptions from query are not caught here and reach the caller.
        try (Cursor cursor = contentResolver.query(Uri.withAppendedPath(allValues, key), null, null, null, null))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                int colIndex = cursor.getColumnIndex("value");
                String value = cursor.getString(colIndex);
                // May be null when the key was never written in the provider's "values" file.
                return value;
            }
        }

        // Reached when the cursor is null or empty.
        return "";
    }
}
