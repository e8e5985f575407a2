/*
 * Stand-in for Unity's UnityPlayer: the engine is not rebuilt. It holds the activity that Unity's
 * player activity sets, and logs each message sent to the game, since no game runs to receive it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
    }
}
