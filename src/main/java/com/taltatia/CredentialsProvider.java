/*
 * Serves a content provider whose queries read SharedPreferences and return a one-row
 * MatrixCursor, and whose inserts store "true" under a key. A first path segment of "credentials"
 * returns username, password and timestamp from the "credentials" preferences file; any other
 * first segment returns one "value" column from the "values" file. Insert accepts only
 * "installed/<key>" and writes into the "credentials" file, while delete and update always throw.
 * Projection, selection, selection arguments and sort order are ignored throughout.
 */
package com.taltatia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class CredentialsProvider
        extends ContentProvider
{
        private static final String TAG = "chanka";

        private static final String AUTHORITY = "com.taltatia.credentialsprovider";
        private static final String PATH = "credentials";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

        @Override
        public boolean onCreate() {
            // Nothing is prepared up front; each call opens its preferences file through
            // getContext().
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

                List<String> list = uri.getPathSegments();
                // A Uri with no path segments makes get(0) throw IndexOutOfBoundsException.
                String path = list.get(0);

                if (path.equals( "credentials"))
                {
                    SharedPreferences sp = getContext().getSharedPreferences(
                            PATH, Context.MODE_PRIVATE);

                    // Keys never written come back as null, so the single row still has all three
                    // columns.
                    String username = sp.getString("username", null);
                    String password = sp.getString("password",null);
                    String timestamp = sp.getString("timestamp",null);

                    MatrixCursor matrixCursor = new MatrixCursor(new String[]{"username", "password","timestamp"});
                    matrixCursor.addRow(new Object[]{username, password,timestamp});
                    return matrixCursor;
                }
                else
                {
                    Log.d(TAG,"chanka query");

                    SharedPreferences sp = getContext().getSharedPreferences(
                            "values", Context.MODE_PRIVATE);

                    // For .../values/theme the key is "theme"; with only one segment, as in
                    // .../values, the "logout_stamp" key is read. The first segment is not checked
                    // beyond not being "credentials".
                    String value = sp.getString(list.size() > 1 ? list.get(1) : "logout_stamp", null);

                    MatrixCursor matrixCursor = new MatrixCursor(new String[]{"value"});
                    matrixCursor.addRow(new Object[]{value});
                    return matrixCursor;
                }
        }

        @Override
        public String getType(Uri uri) {
            // The same item type is reported for every Uri, including "installed" and "values"
            // paths.
            return "vnd.android.cursor.item/vnd.com.taltatia.credentialsprovider.credentials";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {

            List<String> list = uri.getPathSegments();
            String segment = list.get(0);
            if (!segment.equals("installed"))
            {
                throw new UnsupportedOperationException("Not supported");
            }

            // For .../installed/com.example.app the key is "com.example.app"; without a second
            // segment get(1) throws. The passed ContentValues are never read.
            String key = list.get(1);

            SharedPreferences sp = getContext().getSharedPreferences(
                    PATH, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sp.edit();
            // Only the key's presence matters to readers such as
            // UnityCredentialsPlugin.isInstalled; the value is always "true".
            editor.putString(key, "true");
            editor.apply();
            return CONTENT_URI.buildUpon().appendEncodedPath(key).build();
        }

        @Override
        public int delete(Uri uri, String s, String[] strings) {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] strings) {
            throw new UnsupportedOperationException("Not supported");
        }
    }
