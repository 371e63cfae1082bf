// Stand-in for the Unity engine's player class: there is no Unity here. It holds the activity
// that the game runs in and, in place of Unity's messaging, prints each message and keeps it for
// the example and the tests to read.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity;

	/** Every message sent so far, each as { gameObject, method, message }. */
	public static final List<String[]> messages = new ArrayList<>();

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		messages.add(new String[] { gameObject, method, message });
		System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
	}
}
