/*
 * Stand-in for the Unity engine, which is not rebuilt here: it prints each message that Unity
 * would receive on one line of standard output.
 */
package com.unity3d.player;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Unity would pass the message to the named object's method. Nothing is delivered here,
		// and the three strings are printed joined by single spaces.
		System.out.println(gameObject + " " + method + " " + message);
	}
}
