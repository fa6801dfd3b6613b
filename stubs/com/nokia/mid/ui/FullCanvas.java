/*
 * Stand-in for the Nokia UI API's FullCanvas, written for this project (the Nokia UI API is not
 * served anywhere). A Canvas in full screen mode without commands, so that the soft keys reach
 * keyPressed as raw key codes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, which throws IllegalStateException, this stub accepts commands.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
