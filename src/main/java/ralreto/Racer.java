package ralreto;

/**
 * Base class for a player's car.
 */
public abstract class Racer
{
	/** Progress of the car in the current lap. */
	private int lapProgress = 0;
	/** Current lap number. */
	private int lapNumber = 1;
	/** Time of the current lap, in ticks. */
	private int lapTicks = 0;
	/** Best lap time, in ticks. */
	private int bestLap = -1;

	/** Segment currently driving in. */
	private int segment;

	/** Reference to the track on which the game is played. */
	protected RaceEngine track;

	/** Position of the car on the track - x-Axis. */
	short trackX;
	/** Position of the car on the track - y-Axis. */
	short trackY;
	/** Current speed. */
	int speed;

	/** Stun time after a collision. */
	private int stunDuration = 3000;
	/** Remaining stun time after a collision. */
	private int stunTimer = 0;

	/**
	 * Set the new speed of the car.
	 * @param speed New speed.
	 */
	protected void setSpeed(int speed)
	{
		this.speed = speed;
	}

	/**
	 * Get the current speed of the car.
	 * @return the car's current speed.
	 */ 
	public int getSpeed()
	{
		return speed;
	}
	
	/**
	 * Attach the track on which the player drives to this player.
	 * @param track Track to attach to this player.
	 */
	final void attachTrack(RaceEngine track)
	{
		this.track = track;
	}

	/**
	 * Set the stun time of this car.
	 * @param duration Stun time, in ticks. With 0 the car is never stunned.
	 */
	void setStunDuration(int duration)
	{
		stunDuration = duration;
	}

	/**
	 * Determine whether this car is (still) stunned.
	 * @return \c true if the car is stunned.
	 */
	protected boolean isStunned()
	{
		return (stunTimer > 0);
	}
	
	/**
	 * Set the segment this car is driving in.
	 * @param segment Track segment this car is driving in.
	 */
	void setSegment(int segment)
	{
		this.segment = segment;
	}

	/**
	 * Get the track segment (in the track definition array) the car is driving in.
	 * @return The track segment the car is driving in.
	 */
	int getSegment()
	{
		return segment;
	}

	/**
	 * Get the width of the segment the car is driving in.
	 * @return Segment width.
	 */
	short getSegmentWidth()
	{
		return track.getItemWidth(segment);
	}

	/**
	 * Get the center of the segment the car is driving in.
	 * @return Segment center position in map coordinates.
	 */
	protected short getSegmentCenter()
	{
		return track.getItemLane(segment);
	}

	/**
	 * Get the start of the segment the car is driving in.
	 * @return Start position in map coordinates.
	 */
	protected short getSegmentStart()
	{
		return track.getItemStart(segment);
	}
	
	/**
	 * Get the best lap time in ticks.
	 * @return the best lap time. -1 if no lap was completed so far.
	 */
	public int getBestLap()
	{
		return bestLap;
	}
	
	/**
	 * Get the lap time in ticks.
	 * @return the lap time in ticks.
	 */
	public int getLapTicks()
	{
		return lapTicks;
	}

	/**
	 * Advance in the current lap and determine whether a new lap started.
	 * @param progress Progress to advance in the current lap.
	 */
	public void advance(int progress)
	{
		int trackTotal = track.getTrackTotal();
		
		lapProgress += progress;

		// A jump of more than half the track means the start line was crossed: on a 1000 track,
		// progress -950 nets +50 and 950 nets -50.
		if (progress < -trackTotal / 2)
			lapProgress += trackTotal;
		else if (progress > trackTotal / 2)
			lapProgress -= trackTotal;

		// Laps count from 1: lapProgress 2500 on a 1000 track is lap 3.
		int lapNow = lapProgress / trackTotal + 1;
		if (lapNow > lapNumber)
		{
			lapNumber = lapNow;
			// -1 means no lap yet, so the first completed lap always sets the best time.
			if ((bestLap == -1) || (bestLap > lapTicks))
				bestLap = lapTicks;
			lapTicks = 0;
		}
	}

	/**
	 * Get the lap progress since the start.
	 * @return Lap progress.
	 */
	public int getLapProgress()
	{
		return lapProgress;
	}

	/**
	 * Get the track value interpolated at the start of the current segment.
	 * @return Interpolated track value.
	 */
	protected int getSegmentScale()
	{
		return track.interpolateTrack(getSegmentStart());
	}

	/**
	 * Set the position of this car.
	 * @param x Position of the car along the track in map coordinates.
	 * @param y Position of the car across the track in map coordinates.
	 */
	protected void setTrackPosition(short x, short y)
	{
		trackX = x;
		trackY = y;
	}

	/**
	 * Add one tick to the lap time and move this car's item on the track to the car's position.
	 * @return Result of the track's move.
	 */
	protected short moveOnTrack()
	{
		int trackTotal = track.getTrackTotal();
		// One tick is 150, the same step update uses to count stunTimer down.
		lapTicks += 150;
		return track.moveItem(segment, (short)(trackX % trackTotal), trackY);
	}

	/**
	 * Update the time remaining until the car finishes recovery from a stun.
	 */
	public void update()
	{
		if (stunTimer > 0)
		{
			stunTimer -= 150;
			// When the stun ends, the item is put back 5 past the segment start at lateral 0.
			if (stunTimer <= 0)
				track.moveItem(segment, (short)(getSegmentStart() + 5), (short)0);
		}
	}

	/**
	 * Process a collision event between two items on the track.
	 * @param segment Segment in which the event occurred.
	 * @param eventType Event type: 1 left, 2 right, 3 head-on, 4 rear.
	 */
	protected void handleEvent(int segment, int eventType)
	{
		switch (track.getItemCollision(segment))
		{
		case 1:
		{
			// collision with a car: come to a complete halt.
			speed = 0;
			// With a stun duration of 0 the timer stays 0, so isStunned stays false.
			stunTimer = stunDuration;

			// pull back the car depending on the direction of the hit.
			short trackX = track.getItemStart(segment);
			
			switch (eventType)
			{
			case 3:
				trackX--;
				break;
				
			case 4:
				trackX++;
				break;
			}
			// Ends 2 before the item start on a head-on hit, at it on a rear hit, and 1 before it
			// otherwise.
			setTrackPosition((short)(trackX - 1), getTrackY());
			
			// Items of kind 19 are removed once hit.
			if (track.getItemKind(segment) == 19)
				track.removeItem(segment);

			break;
		}
			
		case 2:
			// collision with curb.
			switch(eventType)
			{
			
			case 1:
				if (trackY < getSegmentCenter())
				{
					// Puts the car past the item's side so the two widths no longer overlap: lane
					// 100 with widths 20 and 30 gives 124.
					short trackY = (short)(track.getItemLane(segment) + (track.getItemWidth(segment) + getSegmentWidth()) / 2 - 1); 
					setTrackPosition(getTrackX(), trackY);
				}
				break;
				
			case 2:
				if (trackY > getSegmentCenter())
				{
					// Mirror of the left case: lane 100 with widths 20 and 30 gives 74.
					short trackY = (short)(track.getItemLane(segment) - (track.getItemWidth(segment) + getSegmentWidth()) / 2 - 1); 
					setTrackPosition(getTrackX(), trackY);
				}
				break;

			case 3:
				// squarely hit the curb.
				speed /= 2;
				setTrackPosition(track.getItemStart(segment), getTrackY());
				break;
			}
		}
	}

	/**
	 * Access to the current track X position.
	 * @return Position of the car along the track.
	 */
	protected short getTrackX()
	{
		return trackX;
	}

	/**
	 * Access to the current track Y position.
	 * @return Position of the car across the track.
	 */
	protected short getTrackY()
	{
		return trackY;
	}

	/**
	 * Find collision with other objects in the track.
	 * Processing stops at the first hit.
	 * @return \c true if the car hit an object in the track.
	 */
	public boolean findCollision()
	{
		short start = getSegmentStart();
		short trackCenter = getSegmentCenter();
		int segmentWidth = getSegmentWidth();

		int halfWidth = segmentWidth / 2;
		short trackX = getTrackX();
		short trackY = getTrackY();
		int iteration = 0;
		int idx = getSegment();

		int segmentCount = track.getEntryCount();
		int trackTotal = track.getTrackTotal();
		int dx;

		// check the following segments until they are too far ahead.
		do
		{
			// wrap around to start of map when necessary
			idx = (idx + 1) % segmentCount;
			short itemStart = track.getItemStart(idx);

			// distance between the segment start and the item.
			dx = (itemStart - start + trackTotal) % trackTotal;

			// we're only interested in colliders that are actually there.
			if ((track.getItemCollision(idx) != 0) && (itemStart >= start) && (itemStart < trackX))
			{
				int width = track.getItemWidth(idx);
				int halfWideWidth = width / 2;
				short objectX = track.getItemLane(idx);
				// calculate the left and the right of the "other" object box we need to go
				// around when driving in a straight line.
				int objectLeft = objectX - halfWideWidth;
				int objectRight = objectX + halfWideWidth;

				// calculate the amount of sideswipes during the straight line.
				int dy = trackY - trackCenter;
				int dx2 = trackX - start;
				int itemDistance = itemStart - start;
				// make sure we're not dividing by zero ;)
				if (dx2 != 0)
				{
					// Lateral offset of the straight path at the item's X: dy 10 over dx2 40 with
					// the item 20 ahead gives 5.
					int intersectY = (dy * itemDistance) / dx2;

					short kind = track.getItemKind(idx);
					Racer other = null;
					// check whether the item is another car.
					if (RaceEngine.isCarType(kind))
						other = track.findCar(idx);

					// we already hit the object going straight forward to it?
					if (((objectLeft <= (trackCenter + intersectY + halfWidth)) && (objectRight >= (trackCenter + intersectY - halfWidth))))
					{
						// head-on for this car, rear hit for the other one.
						handleEvent(idx, 3);
						if (other != null)
							other.handleEvent(segment, 4);
						return true;
					}

					// we do side collision with other cars, but no side collision with trackside items.
					if (other != null)
					{
						int otherDy = other.getTrackY() - objectX;
						itemDistance = other.getTrackX() - itemStart;

						// dx2 is already nonzero here. An itemDistance of 0 skips straight to the
						// loop condition, which avoids the zero divisor below.
						if (dx2 == 0 || itemDistance == 0)
							continue;

						int leftEnd, rightEnd, leftType, rightType;

						// the other object lies completely on one side of the car's path...
						if (objectRight <= (trackCenter + intersectY - halfWidth))
						{
							leftEnd = trackCenter - halfWidth;
							rightEnd = objectX + halfWideWidth;
							leftType = 1;
							rightType = 2;
						}
						// ...or on the other side.
						else
						{
							leftEnd = trackCenter + halfWidth;
							rightEnd = objectX - halfWideWidth;
							leftType = 2;
							rightType = 1;
						}

						// f and g give the point where the car's edge line meets the other car's
						// path. ix is that point's X.
						int f = ((rightEnd - leftEnd) * dx2) + ((start - itemStart) * dy);
						int g = (itemDistance * dy) - (otherDy * dx2);
						int ix = 0;

						if (g != 0)
						{	
							ix = itemStart + ((f * (itemDistance)) / g);

							// side collision within the distance covered in this step.
							if ((ix >= itemStart) && (ix < trackX))
							{
								handleEvent(idx, leftType);
								other.handleEvent(segment, rightType);
								return true;
							}
						}
					}
				}
			}
		}
		while ((dx < 300) && (idx != segment));
		
		return false;
	}
}
