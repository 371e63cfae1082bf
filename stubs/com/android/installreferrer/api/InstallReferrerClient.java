// Stand-in for the Install Referrer library's client: the connection answers OK, and the referrer
// is the one that the store recorded for this install, organic unless the example or a test has
// set a campaign's referrer with setInstallReferrer. The referrer is read only between
// startConnection and endConnection.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

public final class InstallReferrerClient
{
	private static String s_installReferrer = "utm_source=google-play&utm_medium=organic";

	private boolean connected;

	/** The referrer that the store recorded for this install, such as a campaign's. */
	public static void setInstallReferrer(String installReferrer)
	{
		s_installReferrer = installReferrer;
	}

	public static Builder newBuilder(Context context)
	{
		return new Builder(context);
	}

	public void startConnection(InstallReferrerStateListener listener)
	{
		connected = true;
		// Answers at once on the caller's thread; the library answers later, asynchronously.
		listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
	}

	public void endConnection()
	{
		connected = false;
	}

	public ReferrerDetails getInstallReferrer() throws RemoteException
	{
		if (!connected)
		{
			throw new RemoteException("not connected");
		}
		return new ReferrerDetails(s_installReferrer);
	}

	public static final class Builder
	{
		private Builder(Context context)
		{
		}

		public InstallReferrerClient build()
		{
			return new InstallReferrerClient();
		}
	}

	public static final class InstallReferrerResponse
	{
		public static final int OK = 0;
	}
}
