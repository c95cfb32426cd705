// Stand-in for Unity's player, which is not rebuilt here: only the member the plugins call.
// UnitySendMessage prints what the game would receive, one line per message.
package com.unity3d.player;

public class UnityPlayer {

    /**
     * Unity's version hands the message to the named object's method; this one delivers nothing
     * and only prints, and the tests read that output.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
