/*
 * Stand-in for the Nokia UI API's DirectGraphics, written for this project (the Nokia UI API is
 * not served anywhere): the drawing calls the game makes, with colours given as 0xAARRGGBB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
