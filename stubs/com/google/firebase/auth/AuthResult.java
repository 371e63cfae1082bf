// Stand-in for Firebase Authentication's AuthResult: what a sign-in tells.
package com.google.firebase.auth;

public final class AuthResult
{
	private final AdditionalUserInfo additionalUserInfo;

	AuthResult(AdditionalUserInfo additionalUserInfo)
	{
		this.additionalUserInfo = additionalUserInfo;
	}

	public AdditionalUserInfo getAdditionalUserInfo()
	{
		return additionalUserInfo;
	}
}
