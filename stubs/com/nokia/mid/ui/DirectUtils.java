/*
 * Stand-in for the Nokia UI API's DirectUtils, written for this project (the Nokia UI API is not
 * served anywhere). Its DirectGraphics draws through the MIDP 2.0 Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
				// Alpha is dropped here, whereas Nokia's DirectGraphics blends with it.
				g.setColor(argbColor & 0xFFFFFF);
				g.fillTriangle(x1, y1, x2, y2, x3, y3);
			}

			// a convex polygon, filled as a fan of triangles
			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
				for (int i = 1; i < nPoints - 1; i++) {
					fillTriangle(xPoints[xOffset], yPoints[yOffset],
							xPoints[xOffset + i], yPoints[yOffset + i],
							xPoints[xOffset + i + 1], yPoints[yOffset + i + 1], argbColor);
				}
			}

			// only manipulation 0 (none) is used by the game
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				g.drawImage(img, x, y, anchor);
			}
		};
	}

	public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
		return Image.createImage(imageData, imageOffset, imageLength);
	}
}
