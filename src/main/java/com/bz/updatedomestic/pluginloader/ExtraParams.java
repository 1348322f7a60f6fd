/*
 * Holds one public static game identifier string that any code can read.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    /**
     * Not final, so any assignment changes the value every reader sees.
     */
    public static String gameId = "YOUR_GAME_ID";
}
