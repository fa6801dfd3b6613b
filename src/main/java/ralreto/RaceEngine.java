package ralreto;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Track entries live in one flat array of 4 shorts each (start, lane, type, timer id), kept sorted
 * by start. Respawn timers are 16 triples in slotTable.
 */
public class RaceEngine implements RaceControl {
	
	private Thread raceThread = null;
	
	private RaceCanvas screen;
	private RoadRenderer renderer;
	
	Random random;
	
	private Vehicle player;
	
	private int progress;
	/* marks whether the player has crossed the finish line */
	private boolean finished = false;
	private int finishPosition = -1;
	
	private static int countdownDelay = 3000,
	                   timeoutDelay = 3000;
	
	private int mode, levelIndex, frameCount = 0;
	private long nextFrameTime;

	private short[] curves;
	private short[] trackEntries;
	private short[] itemTypeData;
	private String[] itemTypeNames;

	public static String settingsFile = "settings.bin";
	private static String segmentsFile = "segments.bin";
	private static String itemsFile = "items.bin";
	private static String itemTypesFile = "itemtypes.bin";
	
	private Racer[] cars = new Racer[8];

	private int backgroundColor = 0xFF000000,
	            gridColor = 0xFF808080,
	            accentColor = 0xFFF0F000;
	
	private boolean showLabels = true;
	
	private boolean unlockedFeatures[];
	private int unlockCount;
	
	/** Delay used for the timers of respawning items */
	private int respawnDelay;
	private short driftPercent;
	
	/** The number of laps for Head-to-Head mode */
	private byte lapCount;

	private byte requiredPlace;

	private int slotTable[];
	private short[] tempEntry = new short[4];
	
	private boolean stopFlag = false,
	                cancelled = false;
	
	public Vehicle getPlayer() { return player; }
	
	public int getLevel() {
		return levelIndex;
	}
	
	public int getRequiredPlace() {
		return requiredPlace;
	}
	
	public RaceEngine(int mode, int level, String folder, String itemfolder) throws IOException {
		
		this.mode = mode;
		this.levelIndex = level;
		
		random = new Random();
		
		// Each timer holds the target entry index, the remaining delay in ms, and the type to set
		// when it fires (-1 removes the entry). A -1 target marks a free timer.
		slotTable = new int[16 * 3];
		// set all timers to not belong to any slots
		for (int i = 0; i < slotTable.length; i++)
			slotTable[i] = -1;
		
		load(folder + Integer.toString(level) + '/', itemfolder);
	}
	
	private void setPlayer(Vehicle player) {
		this.player = player;
	}
	
	private void load(String level, String items) throws IOException {
		// read level data, such as the item placements
		{
			InputStream trackStream = ResourceReader.openResource(level + segmentsFile);
			if (trackStream == null) {
				throw new IOException();
			}
			DataInputStream din = new DataInputStream(trackStream);
			curves = ResourceReader.readShortArray(din);
			din.close();
		}
		{		
			DataInputStream din = new DataInputStream(
					ResourceReader.openResource(level + settingsFile));

			// Alpha 0xFF is ORed in so the colors are always opaque, whatever the top byte in the
			// file is.
			backgroundColor = din.readInt() | (0xFF << 24);
			gridColor = din.readInt() | (0xFF << 24);
			accentColor = din.readInt() | (0xFF << 24);
			
			showLabels = din.readBoolean();
			
			// get which features are unlocked for this level
			// prepare all unlocks
			unlockCount = 0;
			// At least one feature must be unlocked, because randomItemType divides by
			// unlockCount.
			unlockedFeatures = new boolean[5];
			for (int i = 0; i < unlockedFeatures.length; i++) {
				unlockedFeatures[i] = din.readBoolean();
				if (unlockedFeatures[i]) unlockCount++;
			}

			respawnDelay = din.readInt();
			driftPercent = din.readShort();
			lapCount = din.readByte();
			requiredPlace = din.readByte();
			
			din.close();
		}
		{			
			DataInputStream idin = new DataInputStream(
					ResourceReader.openResource(level + itemsFile));
			
			short[] itemData = ResourceReader.readShortArray(idin);
			// mode 2 leaves out the item types 10 and 11
			int r = 0;
			// Each file record has 3 shorts and becomes a 4-short entry. Example: 9 shorts make 3
			// entries, which is 12 shorts. The array is cut down below when mode 2 drops records.
			trackEntries = new short[itemData.length / 3 * 4];
			for (int i = 0; i < itemData.length; i += 3) {
				final short type = itemData[i + 2];
				if (mode == 2 &&
						(type == 10 ||
						 type == 11)) {
				
					continue;
				}
				
				trackEntries[r + 0] = itemData[i + 0]; // distance
				trackEntries[r + 1] = itemData[i + 1]; // lane
				trackEntries[r + 2] = itemData[i + 2]; // type
				trackEntries[r + 3] = -1; // respawn timer id
				// Type 10 gets a random unlocked type now. Type 11 keeps its type and gets a timer
				// that sets a random type after respawnDelay.
				if (trackEntries[r + 2] == 10) 
					trackEntries[r + 2] = (short) randomItemType();
				else if (trackEntries[r + 2] == 11)
					scheduleEvent(r / 4, respawnDelay, randomItemType());
				
				r += 4;
			} // set up initial set of items
			
			// if the entries were modified, renew the array
			if (r < trackEntries.length) {
				short[] truncated = new short[r];
				System.arraycopy(trackEntries, 0, truncated, 0, truncated.length);
				trackEntries = truncated;
			}
			
			idin.close();
		}
		{			
			DataInputStream idin = new DataInputStream(
					ResourceReader.openResource(items + itemTypesFile));
			
			// read item types until the end of the stream
			for (;;) {
				try {
					byte type = idin.readByte();
					String name = new String(
							ResourceReader.readCharString(idin));
					short width = idin.readShort();
					short collision = idin.readByte();
					
					// A record is a byte type, a name, a short width and a byte collision. The
					// arrays grow to type + 1, so types can arrive in any order. itemTypeData
					// holds width and collision per type.
					if (itemTypeData == null) {
						itemTypeData = new short[(type + 1) * 2];
						itemTypeNames = new String[type + 1];
					}
					else if (itemTypeData.length <= type * 2) {
						short[] temp = new short[(type + 1) * 2];
						System.arraycopy(itemTypeData, 0, temp, 0, itemTypeData.length);
						itemTypeData = temp;
						String[] temp2 = new String[type + 1];
						System.arraycopy(itemTypeNames, 0, temp2, 0, itemTypeNames.length);
						itemTypeNames = temp2;
					}
					
					itemTypeNames[type] = name;
					itemTypeData[type * 2 + 0] = width;
					itemTypeData[type * 2 + 1] = collision;
				}
				catch (EOFException e) {
					break;
				}
				catch (IOException e) {
					break;
				}
			}
		}
		
		System.gc();
		
	}
	
	public static short getRoadWidth() {
		return 600;
	}
	
	public short getDriftPercent() {
		return driftPercent;
	}
	
	public int getProgress() {
		return progress;
	}
	
	public int getLapCount() {
		return lapCount;
	}
	
	/**
	 * The rank is 1 plus the number of other racers with more lap progress. Once the player has
	 * finished, the stored rank is returned unchanged.
	 */
	public int computePosition() {
		// check if stored in internal field
		if (finishPosition != -1)
			return finishPosition;
		
		// compute rank based on the player's progress
		final int progress = player.getLapProgress();
		int position = 1;
		
		for (int i = 0; i < cars.length; i++) {
			Racer r = cars[i];
			if (r == null || r == player)
				continue;
			
			// The racer's segment is its entry index. Racers whose entry type is outside 0..4 are
			// not counted.
			int n = 4 * r.getSegment();
			if (trackEntries[n + 2] < 0 ||
					trackEntries[n + 2] >= 5)
				continue;
			
			if (r.getLapProgress() > progress)
				position++;
		}
		
		return position;
	}
	
	/** Schedules an item to go through a change after some amount of time passes */
	public void scheduleEvent(int spawnSlot, int delay, int type) {
		// First free timer wins. A RuntimeException is thrown when all 16 are in use.
		int timer = 0;
		for (; timer < 16 && slotTable[timer * 3 + 0] != -1; timer++);
		
		if (timer == 16)
			throw new RuntimeException(); // too many timers
		
		slotTable[timer * 3 + 0] = spawnSlot; // target slot
		slotTable[timer * 3 + 1] = delay;
		slotTable[timer * 3 + 2] = type;
		
		// The entry keeps its timer index so that moveItem and removeItem can update or free it.
		trackEntries[spawnSlot * 4 + 3] = (short) timer; // update respawn ID
	}
	
	/** Respawns a single random item at the given slot */
	void respawnItem(int slot) {
		// keep the placeholder type 10 until the timer fires
		trackEntries[slot * 4 + 2] = 10;
		scheduleEvent(slot, respawnDelay, randomItemType());
	}
	
	/**
	 * Takes 16 random bits and splits them into unlockCount equal bands. The band number picks the
	 * n-th unlocked feature, and the result is 12 plus that feature's index. Example: with 2
	 * unlocks, size is 0x8000, so 0x9000 gives band 1, the second unlocked feature.
	 */
	int randomItemType() {
		int rand = random.nextInt() & 0xFFFF;
		int size = 0x10000 / unlockCount;
		rand /= size;
		
		int id = 5;
		for (int i = 0; i < 5; i++) {
			if (unlockedFeatures[i])
				rand--;
			if (rand < 0) {
				id = i;
				break;
			}
		}
		
		return id + 12;
	}
	
	/**
	 * There is one curve value per 1000 distance units, interpolated linearly. The last segment
	 * blends into the first. Example: curves {0, 100} at distance 1500 gives 50.
	 */
	int interpolateTrack(int distance) {		
		int index = distance / 1000;
		int segments = curves.length;
		int progress = distance % 1000;
		
		int nextIndex = (index + 1) % segments;
		short start = curves[index];
		short end = curves[nextIndex];
		return (short) ((end - start) * progress / 1000 + start);
	}
	
	/**
	 * One tick is 150 ms of race time. While progress is at most 0, the countdown runs and nothing
	 * moves. Example: going from -3000 to -2850 changes the second from 4 to 3, which plays sound
	 * 4. Sound 9 plays on the tick that makes progress positive.
	 */
	private void tick() {
		if (progress <= 0) {
			int lastSecond = (-progress + 1000) / 1000;
			progress += 150;
			int thisSecond = (-progress + 1000) / 1000;
			
			// Check for beep
			if (lastSecond != thisSecond) {
				Game.settings.play(
						(thisSecond == 0)
								? 9
								: 4,
						false);
			}

			return;
		}
		else if (!finished) 
			progress += 150;
		
		// Count down the item timers (i.e. respawns)
		for (int i = slotTable.length - 3; i >= 0; i -= 3) {
			if (slotTable[i + 0] == -1)
				continue;
			
			slotTable[i + 1] -= 150;
			if (slotTable[i + 1] <= 0) {
				int spawnType = slotTable[i + 2];
				int spawnSlot = slotTable[i + 0];
				
				if (spawnType == -1) {
					// remove item
					removeItem(spawnSlot);
				}
				else {
					// setup respawn
					trackEntries[spawnSlot * 4 + 2] = (short) spawnType;
					trackEntries[spawnSlot * 4 + 3] = -1; // remove timer
				}
				
				// reset timer
				slotTable[i + 0] = -1;
			}
		}
		
		// Cars are packed from index 0, so the first null ends the list. removeItem shifts cars
		// down to keep this true.
		for (int i = 0; i < cars.length; i++) {
			if (cars[i] == null) break;
			cars[i].update();
		}
		
		// Collision checks repeat while any car reports a hit, at most 5 passes.
		int pass = 0;
		boolean hit;
		do {
			hit = false;
			for (int i = 0; i < cars.length; i++) {
				if (cars[i] == null) break;
				hit |= cars[i].findCollision();
			}
		} while (hit && ++pass < 5);
		
		for (int i = 0; i < cars.length; i++) {
			if (cars[i] == null) break;
			cars[i].moveOnTrack();
		}
	}
	
	int getEntryCount() {
		return trackEntries.length / 4;
	}
	
	short getItemLane(int n) {
		return trackEntries[n * 4 + 1];
	}
	
	int getTrackTotal() {
		return curves.length * 1000;
	}
	
	void setItemType(int n, short type) {
		trackEntries[n * 4 + 2] = type;
	}
	
	/**
	 * An index out of range gives 0, which isCarType treats as a car.
	 */
	short getItemKind(int n) {
		try {
			return trackEntries[n * 4 + 2];
		} catch (Exception e) {
			return 0;
		}
	}
	
	short getItemCollision(int n) {
		return itemTypeData[getItemKind(n) * 2 + 1];
	}
	
	short getItemStart(int n) {
		try {
			return trackEntries[n * 4 + 0];
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			throw new RuntimeException(); 
		}
	}
	
	/**
	 * Gives 0 when the entry index or its type falls outside the arrays.
	 */
	short getItemWidth(int n) {
		try {
			return itemTypeData[trackEntries[n * 4 + 2] * 2 + 0];
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0;
		}
	}
	
	public void addCar(Racer car, short progress, short lane, short trackIndex) {
		
		car.attachTrack(this);
		
		// determine unused index in array
		int i = 0;
		for (i = 0; i < cars.length && cars[i] != null; ++i) ;
		if (i >= cars.length)
			throw new RuntimeException("cannot add more cars!");
		cars[i] = car;
		
		// The segment must be set before appendEntry, because moveItem finds a car entry's racer
		// by matching its segment. (length + 1) / 4 is the entry count, which is the index the new
		// entry gets.
		car.setSegment((trackEntries.length + 1) / 4);
		
		// enter a new entry that corresponds with the car
		appendEntry((short)0, (short)0, trackIndex);
		
		moveItem(car.getSegment(), progress, lane);
	}
	
	/**
	 * The new entry starts at the track total, after every valid start, so it is last in sort
	 * order. moveItem then slides it down into place.
	 */
	public void appendEntry(short progress, short lane, short type) {
		short[] newLine = new short[trackEntries.length + 4];
		System.arraycopy(trackEntries, 0, newLine, 0, trackEntries.length);
		trackEntries = newLine;
		
		final int off = trackEntries.length - 4;
		trackEntries[off + 0] = (short)(curves.length * 1000); // start
		trackEntries[off + 1] = lane;
		trackEntries[off + 2] = type;
		trackEntries[off + 3] = -1; // respawn id
		
		moveItem(off / 4, progress, lane);
	}
	
	/**
	 * The car index is looked up before moving, because moving changes segments. The entry is
	 * pushed past the last start so it becomes the final entry, and is then cut off.
	 */
	public void removeItem(int n) {
		int carIndex = -1;
		// remove corresponding car if applicable
		if (isCarType(getItemKind(n))) {
			for (int i = 0; i < cars.length; i++) {
				if (cars[i] == null)
					continue;
				if (cars[i].getSegment() == n) {
					carIndex = i;
					break;
				}
			}
		}
		
		// remove entry in the time slot
		short id = trackEntries[n * 4 + 3];
		if (id != -1)
			slotTable[id * 3 + 0] = -1;
		trackEntries[n * 4 + 3] = -1;
		// move it to the end
		moveItem(n, (short)(trackEntries[trackEntries.length - 4 + 0] + 1), (short)0);
		// recreate the array	
		short[] newLine = new short[trackEntries.length - 4];
		System.arraycopy(trackEntries, 0, newLine, 0, newLine.length);
		trackEntries = newLine;
		
		if (carIndex != -1) {
			System.arraycopy(cars, carIndex + 1, cars, carIndex, cars.length - carIndex - 1);
			cars[cars.length - 1] = null;
		}
	}
	
	/**
	 * Car entries use the car's index as their type (see addCar).
	 */
	public static boolean isCarType(int type) {
		return type >= 0 && type < 10;
	}
	
	/**
	 * A null slot or the end of the array throws inside the loop, which is caught and yields null.
	 */
	Racer findCar(int segment) {
		int i = 0;
		try {
			for (; segment != cars[i].getSegment(); ++i);
			return cars[i];
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Moves a given index to another (progress, lane) value.
	 * 
	 * The start field will be overwritten to match the progress property.
	 */
	public short moveItem(int slot, short position, short offset) {
		int count = trackEntries.length / 4;
		
		short detailedPos = trackEntries[slot * 4 + 0];
		
		Racer car = null;
		// The moving car's segment is set to -1 so findCar, looking up a neighbour's car during
		// the shift, cannot return it. The car also gets the position change through advance.
		if (isCarType(trackEntries[4 * slot + 2])) {
			car = findCar(slot);
			// let the car be placed in the final location
			car.setSegment(-1);
			
			// pass the change in position to the car
			car.advance(position - detailedPos);
		}
		// move this index to the correct entry
		int i = slot;
		// Neighbours between the old and new place shift by one index. Their cars and timers are
		// re-pointed before the array itself moves. A backward move lands after equal starts; a
		// forward move lands before them.
		if (detailedPos > position) {
			for (int n = (i - 1) * 4; n >= 0 && trackEntries[n + 0] > position; n -= 4, --i) {
				// move both index and timer
				if (isCarType(trackEntries[n + 2]))
					findCar(i - 1).setSegment(i);
				int id = trackEntries[n + 3];
				if (id != -1)
					slotTable[id * 3 + 0] = i;
			}
		}
		else {
			for (int n = (i + 1) * 4; n < trackEntries.length && trackEntries[n + 0] < position; n += 4, ++i) {
				// move both index and timer
				if (isCarType(trackEntries[n + 2]))
					findCar(i + 1).setSegment(i);
				int id = trackEntries[n + 3];
				if (id != -1)
					slotTable[id * 3 + 0] = i;
			}
		}
		
		if (car != null)
			car.setSegment(i);
		
		// check whether we should reorder the arrays
		if (slot != i) {
			// update ID of respawn timer if any
			int id = trackEntries[slot * 4 + 3];
			if (id != -1)
				slotTable[id * 3 + 0] = i;
			
			// change entry order in arrays
			System.arraycopy(trackEntries, slot * 4, tempEntry, 0, 4); 
			// tempEntry holds the moving entry while the block shifts. System.arraycopy handles
			// the overlapping source and target.
			if (slot > i)
				// move item down
				System.arraycopy(trackEntries, i * 4, trackEntries, (i + 1) * 4, (slot - i) * 4);
			else
				// move item up
				System.arraycopy(trackEntries, (slot + 1) * 4, trackEntries, slot * 4, (i - slot) * 4);
			// put the saved entry in its new place
			System.arraycopy(tempEntry, 0, trackEntries, i * 4, 4);
		}
		
		// update progress
		trackEntries[i * 4 + 0] = position;
		trackEntries[i * 4 + 1] = offset; // set lane slot
		
		return position;
	}
	
	private void release() {
		if (screen != null)
			screen.release();
		
		renderer = null;
		screen = null;
	}
	
	/**
	 * Fixed-step loop: ticks and frames run until nextFrameTime catches up with the clock. Any
	 * exception ends the loop. The screen is released only when cancelled, and listeners get
	 * onFinish when cancelled, otherwise onStart.
	 */
	public void run() {
		
		this.nextFrameTime = System.currentTimeMillis();
		
		try {
			for (;;) {
				
				if (stopFlag) {
					break;
				}
				
				while (nextFrameTime < System.currentTimeMillis() && !stopFlag) {
					// first, update data
					tick();
					
					frameCount++;
					
					// get player data
					final short position = player.getSegmentStart();
					if (!finished) renderer.setCameraPosition(position);
					
					nextFrameTime += 150;
					
					// A mode 1 race ends when lap progress reaches lapCount times the track total.
					// The rank is then frozen.
					if (mode == 1 &&
							!finished &&
							player.getLapProgress() >= getLapCount() * getTrackTotal()) {
						finished = true;
						finishPosition = computePosition();
					}
					
					// is racing and not finished?
					if (mode == 1 &&
							!finished) {
						int progress = player.getLapProgress();
						int pos = computePosition();
						// Laps count from 1. Example: with a total of 20000, progress 45000 is lap
						// 3.
						int lap = progress / getTrackTotal() + 1;
						screen.setLap(lap, lapCount, pos);
					}
					
					if (mode == 1 ||
							progress <= 0) {
						screen.setTimer(progress, -1);
					}
					else if (mode == 2) {
						// show current / best time
						screen.setTimer(player.getLapTicks(), player.getBestLap());
					}

					final int modeIndex = player.getModeIndex();
					screen.setItem(player.getItemSlot(), player.isEffectActive(), modeIndex);
					
					renderer.render(interpolateTrack(position), trackEntries);
					
					// check whether the finished counter passed
					if (finished && progress + timeoutDelay + countdownDelay < frameCount * 150) {
						cancelled = true;
						stopFlag = true;
					}
				}
				
				Thread.yield();
			}
		} catch (Exception e) {
			// any error ends the race loop
		}
		finally {
			stopFlag = false;
			player.saveInputRecord();
		}
		
		// execute cleanup after finish
		if (cancelled) {
			release();
		}
		System.gc();
		
		notifyListeners(cancelled);
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public void start() {
		// A missing screen means load(int, int) has not run yet.
		if (raceThread != null || screen == null)
			return;

		raceThread = new Thread(this);
		raceThread.start();
	}

	public void pause() {
		if (raceThread == null)
			return;

		// set stop flag, reset cancelled flag to make threads
		// die quietly, and remove the thread
		stopFlag = true;
		cancelled = false;
		raceThread = null;
	}

	public void stop() {
		stopFlag = true;
		cancelled = true;

		// no running thread?
		if (raceThread == null) {
			// just release the screen and notify listeners
			release();
			notifyListeners(true);
			return;
		}

		// wait for the thread to finish
		boolean joined = false;
		// join is retried until it completes without interruption.
		while (!joined) {
			try {
				raceThread.join();
				joined = true;
			} catch (InterruptedException e) {
			}
		}
		raceThread = null;
	}

	private void notifyListeners(boolean isFinish) {
		for (int i = 0; i < listeners.size(); ++i) {
			Object objCtrl = listeners.elementAt(i);
			if (objCtrl == null)
				continue;

			RaceListener ctrl = (RaceListener) objCtrl;
			if (isFinish) {
				ctrl.onFinish(this);
			}
			else {
				ctrl.onStart(this);
			}
		}
	}

	Vector listeners;
	public void addListener(RaceListener l) {
		if (listeners == null) {
			listeners = new Vector();
		}
		listeners.addElement(l);
	}

	public void load(int m, int id) {
		// The player Vehicle takes slot id. Mode 1 fills every other slot with a PlayerCar.
		Racer[] tempCars = new Racer[Game.carCount];
		Vehicle player = new Vehicle();
		tempCars[id] = player;
		 
		switch (m) {
		default:
			break;
		case 1:
			/*
			 * Head-To-Head: add opponents
			 */
			for (int i = 0; i < Game.carCount; i++) {
				if (id == i)
					continue;
				
				tempCars[i] = new PlayerCar();
			}
			break;
		}
		
		try {
			DataInputStream din = new DataInputStream(ResourceReader.openResource("/characters.bin"));

			short startLane = 0,
			      startProgress = 0;
			
			for (short i = 0; i < Game.carCount; i++) {
				@SuppressWarnings("unused")
				String carName = new String(ResourceReader.readCharString(din));
				short carLane = din.readShort();
				short carStart = din.readShort();
				
				// keep lane definition of first player
				if (i == 0) {
					startLane = carLane;
					startProgress = carStart;
				}

				// Every record ends with 32 bytes of parameters, which are skipped for absent
				// cars.
				if (tempCars[i] == null) {
					// skip all the parameters
					din.skip(32);
					continue;
				}
				addCar(tempCars[i], carStart, carLane, (short)i);
				if (i == id) {
					setPlayer(player);
					player.load(din);
				}
				else {
					((PlayerCar) tempCars[i]).readParams(din);
				}
			}
			
			// Read before moving: the player takes the first record's start, and car 0 takes the
			// player's old place. When id is 0, both moves leave the player where it was.
			short playerStart = player.getSegmentStart();
			short playerLane = player.getSegmentCenter();
			
			moveItem(player.getSegment(), startProgress, startLane);
			
			Racer other = tempCars[0];
			if (other != null)
				moveItem(other.getSegment(), playerStart, playerLane);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		screen = new RaceCanvas("/gfx/", this);
		
		// count down before the race starts
		progress = -countdownDelay;
		
		this.renderer = new RoadRenderer(screen, curves, getRoadWidth(), trackEntries);
		this.renderer.setVisible(showLabels);
		
		// set up colors and props before applying them by loading the sprites
		screen.setColors(backgroundColor, gridColor, accentColor);
		screen.setControls(player);
		
		// now load the images into the canvas and get rid of everything
		try {
			// Sprite 10 and 19 always load. Types 12 to 16 load per unlocked feature, and feature
			// 3 also loads 8 and 9.
			screen.loadScaledSprite(10, itemTypeNames[10]);
			if (unlockedFeatures[0])
				screen.loadScaledSprite(12, itemTypeNames[12]);
			if (unlockedFeatures[1])
				screen.loadScaledSprite(13, itemTypeNames[13]);
			if (unlockedFeatures[2])
				screen.loadScaledSprite(14, itemTypeNames[14]);
			if (unlockedFeatures[3]) {
				screen.loadScaledSprite(15, itemTypeNames[15]);
				screen.loadScaledSprite(8, itemTypeNames[8]);
				screen.loadScaledSprite(9, itemTypeNames[9]);
			}
			if (unlockedFeatures[4])
				screen.loadScaledSprite(16, itemTypeNames[16]);

			screen.loadScaledSprite(19, itemTypeNames[19]);
			
			for (int i = 2; i < trackEntries.length; i += 4) {
				final short value = trackEntries[i];
				// A null name means that type's sprite is already loaded.
				if (itemTypeNames[value] == null)
					continue;
				
				// load the sprite of each item type on the track once
				screen.loadScaledSprite(value, itemTypeNames[value]);
				itemTypeNames[value] = null;
			}
			itemTypeNames = null;
			
			Game.mainMidlet.getDisplay().setCurrent(screen.asDisplayable());
			
			start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
