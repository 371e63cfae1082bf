// Stand-in for Firebase Authentication's FirebaseUser: the signed-in user, whose verification
// mail is taken as sent.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public final class FirebaseUser
{
	FirebaseUser()
	{
	}

	public Task<Void> sendEmailVerification(ActionCodeSettings settings)
	{
		return Task.forResult(null);
	}
}
