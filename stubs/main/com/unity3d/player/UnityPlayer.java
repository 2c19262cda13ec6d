/*
 * Stand-in for the Unity engine's UnityPlayer (the engine itself is not part of this project).
 * UnitySendMessage hands each message to the receiver that plays the game's part: the start
 * example prints them, tests collect them.
 */
package com.unity3d.player;

public class UnityPlayer {
    public interface Receiver {
        void onMessage(String gameObject, String method, String message);
    }

    public static volatile Receiver receiver;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Receiver target = receiver;
        if (target != null) target.onMessage(gameObject, method, message);
    }
}
