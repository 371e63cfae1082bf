// Stand-in for Play services' App Set ID client: the ID is a random UUID made once for the app and
// kept in the app's own preferences, so each call answers the same ID, with the app scope.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class AppSetIdClient
{
	private final Context context;

	AppSetIdClient(Context context)
	{
		this.context = context;
	}

	public Task<AppSetIdInfo> getAppSetIdInfo()
	{
		SharedPreferences preferences = context.getSharedPreferences("appset", Context.MODE_PRIVATE);
		String id = preferences.getString("id", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			preferences.edit().putString("id", id).apply();
		}
		return Task.forResult(new AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP));
	}
}
