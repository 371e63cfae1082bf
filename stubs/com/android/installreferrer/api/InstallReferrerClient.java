// Stand-in for the Install Referrer library's client: the connection answers OK, and the referrer
// is the one that the store recorded for this install, organic unless the example or a test has
// set a campaign's referrer with setInstallReferrer. Its timestamps are the app's install time.
// The referrer is read only between startConnection and endConnection.
package com.android.installreferrer.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

public final class InstallReferrerClient
{
	private static String s_installReferrer = "utm_source=google-play&utm_medium=organic";

	private final Context context;
	private boolean connected;

	private InstallReferrerClient(Context context)
	{
		this.context = context;
	}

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
		try
		{
			long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
			return new ReferrerDetails(s_installReferrer, installed, installed);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RemoteException(e.getMessage());
		}
	}

	public static final class Builder
	{
		private final Context context;

		private Builder(Context context)
		{
			this.context = context;
		}

		public InstallReferrerClient build()
		{
			return new InstallReferrerClient(context);
		}
	}

	public static final class InstallReferrerResponse
	{
		public static final int OK = 0;
	}
}
