/*
 * Drives the player's car on each update. It steers around items that lie ahead within lookAhead
 * track units and sets speed from how sharp the current segment is. The scan narrows a left and
 * right lane limit around obstacles beside the car. It moves the car's lateral center one
 * steerStep away from the first obstacle that overlaps the car, clamped to those limits.
 * readParams loads the tuning values from a record of 16 shorts. handleEvent ignores items whose
 * car is itself a PlayerCar.
 */
package ralreto;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Class responsible for a vehicle's speed and steering.
 */
public class PlayerCar extends Racer {
	// common for all tracks
	private static int fileOffset = 0;
	/**
	 * The record holds 16 shorts: fileOffset shorts are skipped, fileFields (8) are read, and the
	 * rest are skipped.
	 */
	private static int fileFields = 8;
	
    // common
    private int turnRate = 30;
    private int minSpeed = 30;
    private int steerLimit = 150;
    private short steerStep = 10;
    private int lookAhead = 1000;
    private short scale = 64;

	public void readParams(DataInputStream dis) throws IOException {
        // initialize vehicle control parameters
    	dis.skip(2 * fileOffset);
        // Scaled by 150/1000 with the multiply first, so small values keep precision: 200 gives
        // 30, and 7 gives 1050/1000 = 1.
        turnRate = dis.readShort() * 150/1000;
        minSpeed = dis.readShort() * 150/1000;
        steerLimit = dis.readShort() * 150/1000;
        steerStep = (short) (dis.readShort() * 150/1000);
        lookAhead = dis.readShort();
        scale = dis.readShort();
    	// read the rest of fields
        dis.readShort();
        dis.readShort();
    	// Skips to the end of the 16-short record. With offset 0 and 8 fields that is 16 bytes,
    	// leaving the stream at the next record.
    	dis.skip(2 * (16 - (fileOffset+fileFields)));
    }

    /**
     * A collision with a car item is dropped when findCar returns a PlayerCar; every other event
     * goes to Racer's handling.
     */
    protected void handleEvent(int segment, int eventType) {
        short item = track.getItemKind(segment);
        if(RaceEngine.isCarType(item)) {
            Racer racer = track.findCar(segment);
            if(racer instanceof PlayerCar) {
                return;
            }
        }
        super.handleEvent(segment, eventType);
    }

    public void update() {
        super.update();
        if(isStunned()) {
            return;
        }
        int entryCount = track.getEntryCount();
        // The scan starts at the segment after the car's own, wrapping to 0 past the last entry.
        int segment = (getSegment()+1) % entryCount;
        int totalDistance = track.getTrackTotal();
        short origCenter = getSegmentCenter();
        int origLeft = origCenter - getSegmentWidth()/2;
        int origRight = origCenter + getSegmentWidth()/2;
        short origOffset = getSegmentStart();
        int rightLimit = RaceEngine.getRoadWidth()/2;
        int leftLimit = -rightLimit;
        // A negative distance means the item lies past the lap end. With a total of 10000, own
        // start 9800 and item start 100, the result is -9700 + 10000 = 300.
        int distance = (track.getItemStart(segment) - origOffset);
        if(distance < 0) distance += totalDistance; // wrap around the track
        short newCenter = getSegmentCenter();
        while (distance < lookAhead) {
            short itemLane = track.getItemLane(segment);
            short width = track.getItemWidth(segment);
            int left = itemLane-width/2;
            int right = itemLane+width/2;
            short collision = track.getItemCollision(segment);
            // Collision values 0 and 3 are never treated as obstacles.
            if(collision != 0 && collision != 3) {
                // This interval test checks whether the item's span overlaps the car's current
                // span.
                if(origLeft <= right && origRight >= left) {
                    // steering
                    newCenter += itemLane > origCenter ? -steerStep : steerStep;
                    if(newCenter-getSegmentWidth()/2 < leftLimit) {
                        newCenter = (short) (leftLimit+getSegmentWidth()/2);
                        break;
                    }
                    if(newCenter+getSegmentWidth()/2 > rightLimit) {
                        newCenter = (short) (rightLimit-getSegmentWidth()/2);
                        break;
                    }
                    break;
                }
                // An obstacle that does not overlap narrows the free corridor on its side, so a
                // later steering clamp cannot push the car into it.
                if(itemLane > origCenter) { // item on right side
                    if(rightLimit > left) {
                        rightLimit = left;
                    }
                } else if(leftLimit < right) {
                    leftLimit = right;
                }
            }
            
            segment = (segment+1) % entryCount;
            distance = (track.getItemStart(segment) - origOffset);
            if(distance < 0) distance += totalDistance; // wrap around the track
        }

        int scale = getSegmentScale();
        if(scale < 0) { scale = -scale; }
        // The target speed falls as the segment scale grows: with scale 64, turnRate 30 and
        // |scale| 8192, (16384-8192)*30/16384 = 15.
        scale = ((this.scale*256 - scale) * turnRate) / (this.scale*256);
        int speed = getSpeed(); 
        // Speed rises by at most minSpeed and falls by at most steerLimit per update; for example,
        // speed 10 with target 100 and minSpeed 30 becomes 40.
        if(speed < (scale - minSpeed)) {
            setSpeed(speed + minSpeed);
        } else if(speed > (scale + steerLimit)) {
            setSpeed(speed - steerLimit);
        } else {
            setSpeed(scale);
        }

        // apply move
        setTrackPosition((short) (getSegmentStart()+speed), newCenter);
    }
}
