/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. It is built into the
 * game's jar so that the game runs on any MIDP 2.0 phone and in MicroEmulator. The game asks for
 * the direct graphics of each new Graphics and uses nothing of the result, so the Graphics itself
 * is handed back.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
  public static Graphics getDirectGraphics(Graphics graphics) {
    // The Graphics itself, not a DirectGraphics.
    return graphics;
  }
}
