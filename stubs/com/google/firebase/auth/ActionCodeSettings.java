// Stand-in for Firebase Authentication's ActionCodeSettings: where a mail's link leads. No mail is
// sent here, so the settings are only kept.
package com.google.firebase.auth;

public final class ActionCodeSettings
{
	private final String url;
	private final boolean handleCodeInApp;
	private final String iosBundleId;
	private final String androidPackageName;
	private final boolean androidInstallApp;
	private final String androidMinimumVersion;

	/**
	 * Unlike the library's class, this one offers no getters, so the kept settings cannot be read
	 * back.
	 */
	private ActionCodeSettings(Builder builder)
	{
		url = builder.url;
		handleCodeInApp = builder.handleCodeInApp;
		iosBundleId = builder.iosBundleId;
		androidPackageName = builder.androidPackageName;
		androidInstallApp = builder.androidInstallApp;
		androidMinimumVersion = builder.androidMinimumVersion;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		private String url;
		private boolean handleCodeInApp;
		private String iosBundleId;
		private String androidPackageName;
		private boolean androidInstallApp;
		private String androidMinimumVersion;

		public Builder setUrl(String url)
		{
			this.url = url;
			return this;
		}

		public Builder setHandleCodeInApp(boolean handleCodeInApp)
		{
			this.handleCodeInApp = handleCodeInApp;
			return this;
		}

		public Builder setIOSBundleId(String iosBundleId)
		{
			this.iosBundleId = iosBundleId;
			return this;
		}

		public Builder setAndroidPackageName(String packageName, boolean installIfNotAvailable, String minimumVersion)
		{
			this.androidPackageName = packageName;
			this.androidInstallApp = installIfNotAvailable;
			this.androidMinimumVersion = minimumVersion;
			return this;
		}

		/**
		 * A missing URL is accepted here; the library's build throws without one.
		 */
		public ActionCodeSettings build()
		{
			return new ActionCodeSettings(this);
		}
	}
}
