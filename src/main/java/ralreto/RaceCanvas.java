/*
 * Draws one race frame: a sky fill, a road strip built from triangles over edge points,
 * quadrilaterals, depth-scaled sprites, and a HUD made from a strip of digit cells. The engine
 * hands over point and sprite arrays through the setters, then setProgress stores the counts and
 * repaints synchronously. paint counts polyCount and spriteCount down while drawing, so each
 * setProgress call yields one draw of that data. Key presses either open the pause menu or drive
 * the attached Vehicle.
 */
package ralreto;

import com.neomedia.mobile.nokia.util.ImageScaler;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class RaceCanvas extends FullCanvas {
	private RaceEngine game;
	/**
	 * Road edge points: paint walks the first entries from the front and the last entries from the
	 * back as the two sides of the strip.
	 */
	private int[] leftX;
	private int[] leftY;
	private int[] polyX;
	private int[] polyY;
	/**
	 * Triples of x, y and an index into scaledImages.
	 */
	private int[] spriteData;
	private int polyCount;
	private int spriteCount;
	/**
	 * Maps a sprite file path to the first scaledImages slot loaded for it, so sprite ids that
	 * share a file also share images.
	 */
	private Hashtable imageCache;
	private final String skinPrefix;
	private Image[] scaledImages;
	private int skyColor;
	private int triangleColor;
	private int polygonColor;
	private int lap;
	private int totalLaps;
	private int position;
	private int speedLevel;
	private int timeLeft;
	private int splitTime;
	private int itemType;
	private boolean blinking;
	private static String fontName;
	private Image digitsImage;
	/**
	 * Width of one of the 12 equal cells in the digits image; drawTime uses cell 1 + d for digit
	 * d.
	 */
	private int digitWidth;
	private Image[] itemImages;
	private static int speedLevels;
	private Image[] speedImages;
	private Image lapImage;
	private Image posImage;
	private Vehicle controls;

	public void setEdges(int[] xs, int[] ys) {
		leftX = xs;
		leftY = ys;
	}

	public void setPolygons(int[] xs, int[] ys) {
		polyX = xs;
		polyY = ys;
	}

	public void setSprites(int[] data) {
		spriteData = data;
	}

	private void loadImages() throws IOException {
		digitsImage = createImage("/gfx/" + fontName + ".png");
		digitWidth = digitsImage.getWidth() / 12;
		itemImages = new Image[5];
		String[] itemNames = {"HUD_boost", "HUD_immune", "HUD_weight", "HUD_rocket", "HUD_curse"};
		lapImage = createImage("/gfx/HUD_lap.png");
		posImage = createImage("/gfx/HUD_pos.png");

		int i;
		for(i = 0; i < 5; ++i) {
			itemImages[i] = createImage("/gfx/" + itemNames[i] + ".png");
		}

		// The speed icons come from a two-name list, so speedLevels may not exceed two.
		speedImages = new Image[speedLevels];
		itemNames = new String[]{"HUD_low", "HUD_high"};

		for(i = 0; i < speedLevels; ++i) {
			speedImages[i] = createImage("/gfx/" + itemNames[i] + ".png");
		}

	}

	/**
	 * Opens the resource twice. The first pass skips to the end to learn its length, and the
	 * second reads exactly that many bytes into the buffer given to DirectUtils. Returns null when
	 * the resource is absent.
	 */
	public static Image loadResourceImage(String name) throws IOException {
		InputStream source = name.getClass().getResourceAsStream(name);
		if(source == null) {
			return null;
		}
		else {
			final int bufferSize = (int)source.skip(Integer.MAX_VALUE);
			source.close();
			byte[] buffer = new byte[bufferSize];
			source = name.getClass().getResourceAsStream(name);
			new DataInputStream(source).readFully(buffer);
			source.close();
			return DirectUtils.createImage(buffer, 0, buffer.length);
		}
	}

	public static Image createImage(String name) throws IOException {
		return Image.createImage(name);
	}

	// slot 0 holds the full-size image, slots 1 to 5 ever smaller copies
	public void loadScaledSprite(int spriteId, String spriteName) throws IOException {
		if(this.imageCache == null) {
			this.imageCache = new Hashtable();
		}

		// Sprite id n owns slots 6n to 6n + 5; the array grows only far enough to cover this
		// sprite's block.
		int imageTmp = spriteId * 6;
		if(scaledImages == null) {
			scaledImages = new Image[imageTmp + 6];
		}
		else if(imageTmp >= scaledImages.length) {
			Image[] v = new Image[imageTmp + 6];
			System.arraycopy(scaledImages, 0, v, 0, scaledImages.length);
			scaledImages = v;
		}

		if(scaledImages[imageTmp] == null) {
			String cacheKey = this.skinPrefix + spriteName + ".png";
			Integer cacheVal = (Integer)this.imageCache.get(cacheKey);
			if(cacheVal == null) {
				// The base slot is recorded before loading, so later ids with the same file copy
				// this block, even a block left with null images.
				this.imageCache.put(cacheKey, new Integer(imageTmp));
				Image img0 = loadResourceImage(cacheKey);
				scaledImages[imageTmp++] = img0;

				// A missing file leaves all six slots null, and paint skips null images.
				if(img0 == null) {
					return;
				}

				int scaleNum = 1;

				while(scaleNum < 6) {

					// Scale n uses (7 - n) / 7 of the full size, so a 70-pixel-wide image gives
					// widths 60, 50, 40, 30 and 20.
					int scaleWidth = (6 - scaleNum + 1) * img0.getWidth() / (6 + 1);
					int scaleHeight = (6 - scaleNum + 1) * img0.getHeight() / (6 + 1);
					scaledImages[imageTmp] = ImageScaler.scale(img0, scaleWidth, scaleHeight);

					++scaleNum;
					++imageTmp;
				}
			}
			else {
				int base = cacheVal.intValue();
				int scaleNum = 0;

				while(scaleNum < 6) {
					scaledImages[imageTmp] = scaledImages[base];
					++scaleNum;
					++imageTmp;
					++base;
				}
			}

			System.gc();
		}
	}

	RaceCanvas(String skinPrefix, RaceEngine game) {
		// -16777216 is 0xFF000000, opaque black. A lap, position or split value of -1 hides that
		// part of the HUD.
		this.skyColor = -16777216;
		this.triangleColor = -8355712;
		this.polygonColor = -987136;
		this.lap = -1;
		this.position = -1;
		this.speedLevel = 0;
		this.splitTime = -1;
		this.skinPrefix = skinPrefix;
		this.game = game;

		try {
			this.loadImages();
		}
		catch(IOException e) {
			throw new RuntimeException();
		}
	}

	public void release() {
		this.scaledImages = null;
		this.game = null;
	}

	public void setColors(int skyC, int oddC, int evenC) {
		// ORing with 0xFF000000 forces a fully opaque alpha over the 24-bit RGB arguments.
		this.skyColor = -16777216 | skyC;
		this.triangleColor = -16777216 | oddC;
		this.polygonColor = -16777216 | evenC;
	}

	/**
	 * Clips to one cell and shifts the whole strip left by value cells so only that cell shows.
	 * For example, digitWidth 8 and value 3 draw the strip at x - 24. The caller's clip is
	 * restored afterwards.
	 */
	private void drawDigit(Graphics g, int x, int y, int value) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		int sxd = this.digitWidth * value;
		g.setClip(x, y, this.digitWidth, this.digitsImage.getHeight());
		g.drawImage(this.digitsImage, x - sxd, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * serviceRepaints blocks until paint has run, so the arrays and counts are used before this
	 * returns; the sprite path cache is dropped here.
	 */
	public void setProgress(int spriteCount, int polyCount) {
		this.imageCache = null;
		this.spriteCount = spriteCount;
		this.polyCount = polyCount;
		this.repaint();
		this.serviceRepaints();
	}

	protected void drawTime(Graphics g, int timeMs, int y, int alignment) {
		// Six cells in order: one minute digit, cell 0, two second digits, cell 0 again, then
		// tenths. For example, 754300 ms gives minutes 12 % 10 = 2, seconds 34 and tenths 3. RIGHT
		// places the six cells against the right edge.
		int minutes = timeMs / 60000 % 10;
		int secondsL = timeMs / 1000 % 60;
		int secondsH = secondsL / 10;
		secondsL %= 10;
		int tenths = timeMs / 100 % 10;
		int x;
		if(alignment == Graphics.RIGHT) {
			x = this.getWidth() - 6 * this.digitWidth;
		}
		else {
			x = 0;
		}

		this.drawDigit(g, x, y, 1 + minutes);
		x += this.digitWidth;
		this.drawDigit(g, x, y, 0);
		x += this.digitWidth;
		this.drawDigit(g, x, y, 1 + secondsH);
		x += this.digitWidth;
		this.drawDigit(g, x, y, 1 + secondsL);
		x += this.digitWidth;
		this.drawDigit(g, x, y, 0);
		this.drawDigit(g, x + this.digitWidth, y, 1 + tenths);
	}

	protected void paint(Graphics g) {
		try {
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			DirectGraphics graphics = DirectUtils.getDirectGraphics(g);

			// filling the sky as background
			g.setColor(this.skyColor);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			// Eight passes each fill two triangles joining the next front pair with the matching
			// back pair, so leftX and leftY need at least ten entries.
			final int PAIR_COUNT = 8;
			int leftCount = this.leftX.length - 1; // last edge index
			int x0 = this.leftX[0];
			int x1 = this.leftX[1];
			int xa = this.leftX[leftCount - 1];
			int xb = this.leftX[leftCount];
			int y0 = this.leftY[0];
			int y1 = this.leftY[1];
			int ya = this.leftY[leftCount - 1];
			int yb = this.leftY[leftCount];
			int p = 0;

			int i;
			int backIndex;
			for(i = 0; p < PAIR_COUNT; ++p) {
				++i;
				backIndex = this.leftX.length - 1 - i;

				graphics.fillTriangle(x0, y0, x1, y1, xa, ya, this.triangleColor);

				graphics.fillTriangle(x0, y0, xa, ya, xb, yb, this.triangleColor);

				x0 = x1;
				x1 = this.leftX[i + 1];
				xb = xa;
				xa = this.leftX[backIndex];
				y0 = y1;
				y1 = this.leftY[i + 1];
				yb = ya;
				ya = this.leftY[backIndex];
			}

			if (this.polyX != null) {

				// Points are stored four per polygon. Drawing runs from the last polygon to the
				// first and leaves polyCount at -1.
				--this.polyCount;

				while(this.polyCount >= 0) {

					graphics.fillPolygon(this.polyX, 4 * this.polyCount, this.polyY, 4 * this.polyCount, 4, this.polygonColor);
					--this.polyCount;
				}
			}

			// Sprites are drawn from the last triple back to the first, anchored at their bottom
			// centre.
			i = this.spriteCount - 1;
			i *= 3;

			while(this.spriteCount > 0) {

				Image img = this.scaledImages[this.spriteData[i + 2]];
				if(img != null) {
					graphics.drawImage(img, this.spriteData[i + 0], this.spriteData[i + 1], Graphics.BOTTOM | Graphics.HCENTER, 0);
					i -= 3;
				}

				--this.spriteCount;

			}

			int time;
			int countdown;
			// A negative timeLeft is the start countdown: the clock shows zero and a centred cell
			// shows the count. For example, -2500 gives countdown 3 and cell 4, the cell drawTime
			// uses for digit 3.
			if(this.timeLeft < 0) {
				time = 0;
				countdown = 1 + -this.timeLeft / 1000;
				this.drawDigit(g, (this.getWidth() - this.digitWidth) / 2, (this.getHeight() - this.digitsImage.getHeight()) / 2, 1 + countdown);
			}
			else {
				time = this.timeLeft;
			}

			this.drawTime(g, time, 0, Graphics.RIGHT);
			if(this.splitTime >= 0) {
				this.drawTime(g, this.splitTime, 0, Graphics.LEFT);
			}

			int xTmp;
			// Lap row at the top left: icon, one empty cell, lap digit, cell 11, then total laps.
			if(this.lap != -1) {
				xTmp = 0;
				g.drawImage(this.lapImage, xTmp, 0, Graphics.TOP | Graphics.LEFT);
				xTmp += this.lapImage.getWidth() + this.digitWidth;
				this.drawDigit(g, xTmp, 0, 1 + this.lap);
				xTmp += this.digitWidth;
				this.drawDigit(g, xTmp, 0, 11);
				this.drawDigit(g, xTmp + this.digitWidth, 0, 1 + this.totalLaps);
			}

			if(this.position != -1) {
				// Position icon and one digit sit in the bottom-right corner, with one empty cell
				// between them.
				xTmp = this.getWidth() - (this.posImage.getWidth() + 2 * this.digitWidth);
				int yTmp = this.getHeight() - this.digitsImage.getHeight();
				g.drawImage(this.posImage, xTmp, yTmp, Graphics.TOP | Graphics.LEFT);
				this.drawDigit(g, xTmp + this.posImage.getWidth() + this.digitWidth, yTmp, 1 + this.position);
			}

			g.drawImage(this.speedImages[this.speedLevel], 0, this.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
			if(this.itemType != -1) {
				// Item types 12 to 16 map to itemImages 0 to 4. While blinking, the icon shows
				// only in alternate 300 ms windows of timeLeft.
				if(!this.blinking || (this.timeLeft / 300 & 1) != 0) {
					g.drawImage(this.itemImages[this.itemType - 12], this.getWidth() / 2, this.getHeight() - 1, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}

		}
		catch(Exception e) {
		}

	}

	public void setControls(Vehicle controls) {
		this.controls = controls;
	}

	/**
	 * Raw codes -5, -6 and -7 show OptionsList and pause the engine. Other keys go by game action:
	 * LEFT sends steer input 2 and RIGHT sends 1.
	 */
	protected void keyPressed(int keyId) {
		switch(keyId) {
		case -7:
		case -6:
		case -5:
			// show the pause menu
			Game.mainMidlet.getDisplay().setCurrent(new OptionsList(this, game));
			this.game.pause();
			return;
		default:
			switch(this.getGameAction(keyId)) {
			case UP:
				this.controls.requestUse();
				return;
			case LEFT:
				this.controls.setSteerInput(2);
				return;
			case 3:
			case 4:
			default:
				return;
			case RIGHT:
				this.controls.setSteerInput(1);
				return;
			case DOWN:
				this.controls.toggleBoost();
				return;
				
			}
		}
	}

	/**
	 * Releasing either LEFT or RIGHT clears steering, even while the other key is still held.
	 */
	protected void keyReleased(int keyId) {
		switch(keyId) {
		case -7:
		case -6:
		case -5:
			return;
		default:
			switch(this.getGameAction(keyId)) {
			case LEFT:
			case RIGHT:
				this.controls.setSteerInput(0);
			case 3:
			case 4:
			default:
				return;
			}
		}
	}

	public Displayable asDisplayable() {
		return this;
	}

	public void setLap(int lap, int totalLaps, int position) {
		this.lap = lap;
		this.totalLaps = totalLaps;
		this.position = position;
	}

	public void setTimer(int timeLeft, int splitTime) {
		this.timeLeft = timeLeft;
		this.splitTime = splitTime;
	}

	public void setItem(int itemType, boolean blinking, int speedLevel) {
		this.itemType = itemType;
		this.blinking = blinking;
		this.speedLevel = speedLevel;
	}

	static {
		// fontName picks the digit strip file, and speedLevels sets how many speed icons are
		// loaded.
		fontName = "fontsmall";
		speedLevels = 2;
	}
}
