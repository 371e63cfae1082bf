// Stand-in for Firebase Authentication's AdditionalUserInfo: whether the sign-in made a new user.
package com.google.firebase.auth;

public final class AdditionalUserInfo
{
	private final boolean newUser;

	AdditionalUserInfo(boolean newUser)
	{
		this.newUser = newUser;
	}

	public boolean isNewUser()
	{
		return newUser;
	}
}
