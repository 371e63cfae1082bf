// Stand-in for Firebase's FirebaseApp: the apps that the game's own Firebase set-up makes, the
// default one and "Secondary", by name.
package com.google.firebase;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseApp
{
	public static final String DEFAULT_APP_NAME = "[DEFAULT]";

	private static final Map<String, FirebaseApp> s_apps = new HashMap<>();

	static
	{
		s_apps.put(DEFAULT_APP_NAME, new FirebaseApp());
		s_apps.put("Secondary", new FirebaseApp());
	}

	private FirebaseApp()
	{
	}

	public static FirebaseApp getInstance(String name)
	{
		FirebaseApp app = s_apps.get(name);
		if (app == null)
		{
			throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
		}
		return app;
	}
}
