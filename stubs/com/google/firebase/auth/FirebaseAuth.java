// Stand-in for Firebase Authentication's FirebaseAuth, one per app: no user is signed in until an
// email-link sign-in, and no mail is sent. Its rules: a sign-in link carries mode=signIn and an
// oobCode in its query; a malformed email fails with ERROR_INVALID_EMAIL.
package com.google.firebase.auth;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class FirebaseAuth
{
	private static final Map<FirebaseApp, FirebaseAuth> s_instances = new HashMap<>();

	/** Emails that have signed in before, so a second sign-in is not a new user. */
	private final Set<String> users = new HashSet<>();
	private FirebaseUser currentUser;

	private FirebaseAuth()
	{
	}

	public static FirebaseAuth getInstance()
	{
		return getInstance(FirebaseApp.getInstance(FirebaseApp.DEFAULT_APP_NAME));
	}

	public static FirebaseAuth getInstance(FirebaseApp app)
	{
		return s_instances.computeIfAbsent(app, key -> new FirebaseAuth());
	}

	public FirebaseUser getCurrentUser()
	{
		return currentUser;
	}

	public boolean isSignInWithEmailLink(String link)
	{
		if (link == null)
		{
			return false;
		}
		Uri uri = Uri.parse(link);
		return uri.isHierarchical()
			&& "signIn".equals(uri.getQueryParameter("mode"))
			&& !TextUtils.isEmpty(uri.getQueryParameter("oobCode"));
	}

	public Task<AuthResult> signInWithEmailLink(String email, String link)
	{
		if (!isEmail(email))
		{
			return Task.forException(invalidEmail());
		}
		if (!isSignInWithEmailLink(link))
		{
			return Task.forException(new FirebaseAuthException("ERROR_INVALID_ACTION_CODE", "The link is not a sign-in link."));
		}
		// Any well-formed link signs in here; Firebase checks the link's code with its server.
		currentUser = new FirebaseUser();
		return Task.forResult(new AuthResult(new AdditionalUserInfo(users.add(email))));
	}

	public Task<Void> sendPasswordResetEmail(String email, ActionCodeSettings settings)
	{
		if (!isEmail(email))
		{
			return Task.forException(invalidEmail());
		}
		return Task.forResult(null);
	}

	private static boolean isEmail(String email)
	{
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	private static FirebaseAuthException invalidEmail()
	{
		return new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
	}
}
