/*
 * Moves the player's car each tick. Inputs from keys or from a replay stream set steering, boost
 * mode and item use, then the car advances along the track with drift, wall clamping and a speed
 * that eases toward a target. The key setters and the input part of update share the object's
 * lock. While recording, every key input is written as a frame number and an event byte, the same
 * pairs that update reads back when replaying. handleEvent reacts to track entries the car
 * touches.
 */
package ralreto;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Vehicle extends Racer {
	/**
	 * load skips fileOffset shorts, reads fileFields shorts and skips the rest of a 16-short
	 * record.
	 */
	private static int fileOffset = 8;
	private static int fileFields = 8;
	public static int steerUnit = 128;
	private static int modeNormal = 1;
	private static int modeBoosted = 2;
	/**
	 * 1 for normal and 2 for boosted; also the multiplier in the target speed.
	 */
	private int mode;
	private int steer;
	private int speedUnit;
	private int turnRate;
	protected int accelRate;
	private int brakeRate;
	private int slipFactor;
	private int itemSpeed;
	/**
	 * -1 when empty; update acts on kinds 12 to 16.
	 */
	private int itemSlot;
	/**
	 * Milliseconds left on a running item effect, reduced by 150 each update.
	 */
	private int effectTimer;
	private int effectDuration;
	private int steerInput;
	private boolean boostToggled;
	private boolean useRequested;
	private DataOutputStream recordOut;
	private ByteArrayOutputStream recordBuffer;
	private DataInputStream replayIn;
	private short frameCounter;
	private short nextEventFrame;

	Vehicle() {
		this.mode = modeNormal;
		this.steer = 0;
		this.speedUnit = 30;
		this.turnRate = 22;
		this.accelRate = 7;
		this.brakeRate = 7;
		this.slipFactor = 2;
		this.itemSlot = -1;
		this.effectTimer = 0;
		this.steerInput = 0;
		this.boostToggled = false;
		this.useRequested = false;
		this.recordOut = null;
		this.recordBuffer = null;
		this.replayIn = null;
		this.frameCounter = 0;
	}

	public int getModeIndex() {
		return this.mode - modeNormal;
	}

	public void load(DataInputStream input) throws IOException {
		input.skip(2 * fileOffset);
		// Speed-like values are scaled by 150 / 1000, so a stored 200 becomes 30.
		this.speedUnit = 150 * input.readShort() / 1000;
		this.turnRate = 150 * input.readShort() / 1000;
		this.accelRate = 150 * input.readShort() / 1000;
		this.brakeRate = 150 * input.readShort() / 1000;
		this.slipFactor = input.readShort();
		this.setStunDuration(input.readShort());
		this.effectDuration = input.readShort();
		this.itemSpeed = 150 * input.readShort() / 1000;
		input.skip(2 * (16 - fileOffset - fileFields));
	}

	public void update() {
		super.update();
		synchronized(this) {
			if(this.replayIn != null) {
				try {
					// Reads an event byte, then the frame of the next event, so nextEventFrame
					// must already hold the first frame when replay starts. Events 0 to 2 set
					// steering, 3 toggles boost and 4 requests use.
					for(; this.nextEventFrame <= this.frameCounter; this.nextEventFrame = this.replayIn.readShort()) {
						byte eventByte = this.replayIn.readByte();
						switch(eventByte) {
						case 0:
						case 1:
						case 2:
							this.steerInput = eventByte;
							break;
						case 3:
							this.boostToggled = !this.boostToggled;
							break;
						case 4:
							this.useRequested = true;
						}
					}
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}

			if(this.boostToggled) {
				if(this.mode > modeNormal) {
					this.mode = modeNormal;
				}
				else {
					this.mode = modeBoosted;
				}

				this.boostToggled = false;
			}

			if(this.steerInput == 1) {
				this.steer = steerUnit;
			}
			else if(this.steerInput == 2) {
				this.steer = -steerUnit;
			}
			else {
				this.steer = 0;
			}

			// Kinds 12, 13 and 16 start a timed effect and keep the slot until it ends. Kind 14
			// drops entry kind 19 just behind the car, and 15 launches a RivalCar ahead by 2 *
			// mode * speedUnit; both empty the slot.
			if(this.useRequested && this.itemSlot != -1 && !this.isEffectActive()) {
				switch(this.itemSlot) {
				case 12:
				case 13:
				case 16:
					this.effectTimer = this.effectDuration;
					break;
				case 14:
					this.track.appendEntry((short)(this.getSegmentStart() - 1), this.getSegmentCenter(), (short)19);
					this.itemSlot = -1;
					break;
				case 15:
					RivalCar missile = new RivalCar(this.itemSpeed);
					this.track.addCar(missile, (short)(this.getSegmentStart() + 2 * this.mode * this.speedUnit), this.getSegmentCenter(), (short)8);
					this.itemSlot = -1;
					break;
				}
				Game.settings.play(8, false);
			}

			// A use request that is not honoured this tick is discarded.
			this.useRequested = false;
			++this.frameCounter;
		}

		if(!this.isStunned()) {
			if(this.effectTimer > 0) {
				this.effectTimer -= 150;
				if(this.effectTimer <= 0) {
					this.itemSlot = -1;
					this.effectTimer = 0;
				}
			}

			int speed = this.getSpeed();
			int segmentStart = this.getSegmentStart();
			short newStart = (short)(segmentStart + speed);
			int drift = -this.getSegmentScale() * speed;
			drift *= this.slipFactor;
			int steerOffset = this.steer * this.turnRate / steerUnit;
			// An active kind 16 effect reverses steering. The new position uses the speed from
			// before this tick's adjustment.
			if(this.isEffectActive() && this.itemSlot == 16) {
				steerOffset = -steerOffset;
			}

			int dx = drift * this.track.getDriftPercent() / 100 >> 16;
			short center = (short)(this.getSegmentCenter() + dx + steerOffset);
			int width = this.getSegmentWidth();
			int halfWidth = width / 2;
			int leftEdge = center - halfWidth;
			int rightEdge = center + halfWidth;
			int roadWidth = RaceEngine.getRoadWidth();
			int halfRoad = roadWidth / 2;
			boolean hitWall;
			// Keeps the car within half the road width on either side. For example, road 200,
			// width 40 and center 90 give a right edge of 110 > 100, so center becomes 80 and a
			// wall hit is reported.
			if(leftEdge < -halfRoad) {
				hitWall = true;
				center = (short)(-halfRoad + halfWidth);
			}
			else if(rightEdge > halfRoad) {
				hitWall = true;
				center = (short)(halfRoad - halfWidth);
			}
			else {
				hitWall = false;
			}

			if(hitWall) {
				Game.settings.play(2, false);
				Game.settings.setVolume(2);
			}

			int targetSpeed;
			// Kind 12 aims at 6 * 2 / 4 = 3 times speedUnit. A wall hit halves speedUnit unless
			// kind 13 is active.
			if(this.isEffectActive() && this.itemSlot == 12) {
				targetSpeed = 6 * modeBoosted * this.speedUnit / 4;
			}
			else if(!hitWall || this.isEffectActive() && this.itemSlot == 13) {
				targetSpeed = this.speedUnit * this.mode;
			}
			else {
				targetSpeed = this.speedUnit / 2;
			}
			
			// Speed moves by accelRate or brakeRate until it is within accelRate of the target,
			// then snaps to it. With target 60 and accel 7, 40 becomes 47 and 56 becomes 60.
			if(speed < targetSpeed - this.accelRate) {
				this.setSpeed(speed + this.accelRate);
			}
			else if(speed > targetSpeed + this.accelRate) {
				this.setSpeed(speed - this.brakeRate);
			}
			else {
				this.setSpeed(targetSpeed);
			}

			this.setTrackPosition(newStart, center);
		}
	}

	public int getItemSlot() {
		return this.itemSlot;
	}

	public boolean isEffectActive() {
		return this.effectTimer > 0;
	}

	protected void handleEvent(int entry, int eventType) {
		// Hit kinds 1 and 2 are ignored while kind 13's effect runs, and kind 1 also drops boost.
		// Kind 3 picks up an item only into an empty slot.
		switch(this.track.getItemCollision(entry)) {
		case 1:
			if(this.itemSlot != 13 || !this.isEffectActive()){
				super.handleEvent(entry, eventType);
				this.mode = modeNormal;
				Game.settings.play(0, false);
				Game.settings.setVolume(0);
			}

			break;
		case 2:
			if(this.itemSlot != 13 || !this.isEffectActive()) {
				super.handleEvent(entry, eventType);
				Game.settings.play(3, false);
				Game.settings.setVolume(3);
			}
			break;
		case 3:
			if(this.itemSlot == -1) {
				Game.settings.play(7, false);
				this.itemSlot = this.track.getItemKind(entry);
				this.track.respawnItem(entry);
			}
		}

	}

	private void writeRecordEvent(int event) {
		if(this.recordOut != null) {
			try {
				this.recordOut.writeShort(this.frameCounter);
				this.recordOut.writeByte(event);
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * During replay, live input is ignored; otherwise it is applied and recorded.
	 */
	synchronized void setSteerInput(int input) {
		if(this.replayIn == null) {
			this.steerInput = input;
			this.writeRecordEvent(input);
		}
	}

	synchronized void toggleBoost() {
		if(this.replayIn == null) {
			this.boostToggled = !this.boostToggled;
			this.writeRecordEvent(3);
		}
	}

	synchronized void requestUse() {
		if(this.replayIn == null) {
			this.useRequested = true;
			this.writeRecordEvent(4);
		}
	}


	/**
	 * Stores the whole recording as the single record of the "input_record" store.
	 */
	synchronized void saveInputRecord() {
		if(this.recordOut != null) {
			Game.saveRecord("input_record", this.recordBuffer.toByteArray());
		}

	}

}
