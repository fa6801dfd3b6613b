/*
 * Replacement for the maker's ImageScaler, written for this project (the maker's library is not
 * served anywhere): scales an image to the given size by nearest neighbour, keeping transparency.
 */
package com.neomedia.mobile.nokia.util;

import javax.microedition.lcdui.Image;

public class ImageScaler {
	public static Image scale(Image source, int width, int height) {
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		int[] sourceRgb = new int[sourceWidth * sourceHeight];
		source.getRGB(sourceRgb, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);

		int[] rgb = new int[width * height];
		for (int y = 0; y < height; y++) {
			int row = y * sourceHeight / height * sourceWidth;
			for (int x = 0; x < width; x++) {
				rgb[y * width + x] = sourceRgb[row + x * sourceWidth / width];
			}
		}
		return Image.createRGBImage(rgb, width, height, true);
	}
}
