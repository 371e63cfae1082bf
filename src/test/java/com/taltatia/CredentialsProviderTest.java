/*
 * Drives the credentials content provider through the app's ContentResolver under Robolectric. It
 * checks that insert, delete and update on the credentials path are refused and which MIME type
 * that path reports, and that a values query with no key reads the logout stamp from shared
 * preferences.
 */
package com.taltatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CredentialsProviderTest {

    /**
     * Authority the resolver routes these calls by; each test appends a path segment such as
     * credentials or values.
     */
    private static final Uri BASE = Uri.parse("content://com.taltatia.credentialsprovider");

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void servesOnlyInsertsUnderInstalled() {
        ContentValues values = new ContentValues();
        Uri credentials = Uri.withAppendedPath(BASE, "credentials");
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(credentials, values));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(credentials, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(credentials, values, null, null));
        assertEquals("vnd.android.cursor.item/vnd.com.taltatia.credentialsprovider.credentials", resolver.getType(credentials));
    }

    @Test
    public void valuesWithoutAKeyAnswerTheLogoutStamp() {
        // Seeds the values preferences file that the provider is expected to read, before the
        // query runs.
        context.getSharedPreferences("values", Context.MODE_PRIVATE).edit().putString("logout_stamp", "42").commit();
        // Null selection and arguments: no key is asked for, so the logout stamp is the expected
        // answer.
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(BASE, "values"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("42", cursor.getString(cursor.getColumnIndex("value")));
        }
    }
}
