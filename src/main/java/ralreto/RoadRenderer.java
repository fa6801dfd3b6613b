package ralreto;

/**
 * Projection works in a 600-unit virtual screen, scaled to the real width and height.
 */
public class RoadRenderer {

	RaceCanvas screen;

	/**
	 * Total length of the track.
	 */
	private final int trackSpan;
	
	int cameraPosition = 800;
	
	/** Contains the projection of the curves */
	private int[] curveXs = new int[18],
	              curveYs = new int[18],
	              leftEdges = new int[18],
	              curveOffsets = new int[9];
	
	private boolean visible = true;

	// normal bounds for 4-sided polygons
	private int[] roadXs = new int[40],
	              roadYs = new int[40];
	
	private int[] sprites = new int[72];
	
	private int horizonY,
	            screenWidth,
	            horizonX,
	            horizonOffset;
	
	public RoadRenderer(RaceCanvas screen, short[] segmentTable, int roadWidth, short[] itemTable) {
		this.screen = screen;
		screen.setPolygons(roadXs, roadYs);
		
		this.screenWidth = screen.getWidth();
		this.horizonY = screen.getHeight();
		// horizonOffset is horizonY plus one sixth of it. Example: a height of 300 gives 350.
		this.horizonX = this.screenWidth * 300 / 600;
		this.horizonOffset = this.horizonY - this.horizonY * -100 / 600;
		
		trackSpan = segmentTable.length * 1000;
		
		initCurves(roadWidth);
		screen.setEdges(leftEdges, curveYs);
		screen.setPolygons(roadXs, roadYs);
		screen.setSprites(sprites);
	}
	
	public void setVisible(boolean b) {
		visible = b;
	}
	
	private void initCurves(int roadWidth) {
		// edge points run from z = -700 to 0 in 8 steps,
		// the left edge first, the right edge mirrored behind it
		for (int i = 0; i < 9; ++i) {
			// Index i is a left edge point and n its mirror on the right. i = 0 is depth -700 at
			// full half width; i = 8 is depth 0 at width 0.
			final int n = 18 - i - 1;
			// the nearest and farthest points define the depth of the 3d scene
			curveYs[i] = (8 - i) * -700 / 8;
			curveXs[i] = (curveYs[i] * (-roadWidth / 2) / -700);
			
			curveYs[n] = (8 - i) * -700 / 8;
			curveXs[n] = (curveYs[n] * (roadWidth / 2) / -700);
		}
		for (int i = 0; i < 18; ++i) {
			curveXs[i] = curveXs[i] * screenWidth / 600 + horizonX;
			curveYs[i] = horizonY - (curveYs[i] * horizonY / 600 + horizonOffset);
		}
	}
	
	private void updateCurveOffsets(int turn) {
		final long inputTurn = turn;
		
		// each depth step gets an offset that grows with the square
		// of the turn and of the step, computed in 16.16 fixed point
		for (int i = 0; i < 9; ++i) {
			// The value is turn squared times i squared times 50 / 5435817984, with the sign of
			// turn restored. Example: turn 10000 at i = 8 gives 58.
			int value = (int) (((inputTurn * inputTurn * (i * i) << 16) / 5435817984L) * 50 >> 16);
			if (inputTurn < 0)
				value = -value;
			final int n = 18 - i - 1;
			leftEdges[i] = curveXs[i] + value;
			leftEdges[n] = curveXs[n] + value;
			curveOffsets[i] = value;
		}
	}
	
	private int curveOffset(int depth) {
		// depth runs from 0 to -700 in 8 steps
		int step = 8 * depth / -700;
		if (step >= 8)
			step = 7;
		else if (step < 0)
			step = 0;
		
		int maxY = curveOffsets[8 - (step + 1)];
		int minY = curveOffsets[8 - step];
		
		// interpolate between the offsets of both steps
		return (((maxY - minY) * (((depth << 16) - -5734400 * step) / -22400)) >> 8)
				+ minY;
	}
	
	public void render(int turn, short[] entries) {
		updateCurveOffsets(turn);
		
		// first draw the road
		final int width = drawRoad();
		// then draw the items on the side
		final int len = drawSegments(entries);
		
		screen.setProgress(len, width);
	}
	
	protected int drawSegments(short[] entries) {
		// find the first entry in front of the camera
		int entryCount = entries.length / 4;
		int cycle = 0;
		// Entries are sorted by start, so this finds the first entry at or past the camera. If
		// none, it wraps to entry 0.
		for (; cycle < entryCount && entries[cycle * 4 + 0] < cameraPosition; ++cycle) ;
		
		if (cycle >= entryCount)
			cycle = 0;
		
		int distance = entries[cycle * 4 + 0] - cameraPosition;
		if (distance < 0)
			distance += trackSpan;
		
		int zoffs,
		    sx, sy,
		    left,
		    kind;
		int len = 0;
		
		// now loop until the depth exceeds normal clip bounds
		for (zoffs = cycle; distance < 3700;) {
			
			// Perspective: distance 0 gives -700, and 3700 gives -52.
			int z = -210000 / (distance + 300);
			
			sy = (((z) * horizonY << 8) / (600)) >> 8;
			
			sx = ((300 * entries[zoffs * 4 + 1] / (distance + 300) * screenWidth << 8) / (600)) >> 8;

			left = curveOffset(z);
			// define image transform
			kind = 5 - (5 * z / -700);
			
			// sprites holds 24 triples.
			if (len >= sprites.length / 3)
				break;
			
			// put in pixel coords
			sprites[len * 3 + 0] = (horizonX + sx) + left;
			sprites[len * 3 + 1] = horizonY - (sy + horizonOffset);
			sprites[len * 3 + 2] = kind + 6 * entries[zoffs * 4 + 2];
			++len;

			// stop once every entry has been visited
			zoffs = (zoffs + 1) % entryCount;
			if (zoffs == cycle)
				break;
			
			distance = entries[zoffs * 4 + 0] - cameraPosition;
			if (distance < 0)
				distance += trackSpan;
		}
		
		return len;
	}
	
	private int drawRoad() {
		int width = 0;
		// loop through and project the road segments
		// until we reach the draw distance
		for (int i = 400 - (cameraPosition - 100) % 500;
				i < 3700 && width < roadXs.length;
				i += 500) {
			
			final boolean draw = (cameraPosition + i) / 500
				% (trackSpan / 500) == 0;
			
			if (!draw && !visible)
				continue;

			int zoffs = i;
			if (zoffs < 0) zoffs = 0;
			
			int z_p = i - 100;
			if (draw)
				z_p = i - 30;
			if (z_p < 0) z_p = 0;
			
			final int farY0 = -210000 / (300 + z_p);
			final int nearY0 = -210000 / (300 + zoffs);
			
			final int halfRoad = RaceEngine.getRoadWidth() / 2;

			// right side edge
			final int farRightXOut = (draw
					? (-halfRoad*300 / (300 + z_p))
					: (-3000 / (300 + z_p)));
			final int nearRightXOut = (draw
					? (-halfRoad*300 / (300 + zoffs))
					: (-3000 / (300 + zoffs)));
			// left side edge
			final int nearLeftXOut = (draw
					? (halfRoad*300 / (300 + zoffs))
					: (3000 / (300 + zoffs)));
			final int farLeftXOut = (draw
					? (halfRoad*300 / (300 + z_p))
					: (3000 / (300 + z_p)));
			
			roadYs[width * 4 + 0] = farY0;
			roadYs[width * 4 + 1] = nearY0;
			roadYs[width * 4 + 2] = nearY0;
			roadYs[width * 4 + 3] = farY0;
			
			roadXs[4 * width + 0] = farRightXOut;
			roadXs[4 * width + 1] = nearRightXOut;
			roadXs[4 * width + 2] = nearLeftXOut;
			roadXs[4 * width + 3] = farLeftXOut;
			
			++width;
		}
		
		for (int i = 0; i < width * 4; ++i) {
			roadXs[i] = roadXs[i] * screenWidth / 600 + horizonX;
			// curveOffset needs the virtual depth, so roadYs are converted only after this loop.
			roadXs[i] += curveOffset(roadYs[i]);
		}
		for (int i = 0; i < width * 4; ++i)
			roadYs[i] = horizonY - (roadYs[i] * horizonY / 600 + horizonOffset);

		return width;
	}
	
	public void setCameraPosition(int position) {
		cameraPosition = position - 75; // place the camera a bit behind the given position
		
		// This keeps the camera within 0..trackSpan.
		if (cameraPosition < 0)
			cameraPosition += trackSpan;
	}
}
