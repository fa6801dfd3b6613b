/*
 * A rival that moves forward at a fixed flightSpeed only while its segment's item kind is 8. A
 * countdown switches it to kind 9 and schedules an event. A hit does the same, except for items of
 * kind 12 to 16.
 */
package ralreto;

class RivalCar extends Racer {
    private int flightSpeed;
    private int remaining = 10000;

    RivalCar(int speed) {
        this.flightSpeed = speed;
    }

    public void update() {
        int segment = getSegment();
        short item = track.getItemKind(segment);
        boolean flying = item == 8;

        // The countdown drops by 150 per update: 10000 goes negative on the 67th update (10000 -
        // 67*150 = -50).
        remaining -= 150;
        if(remaining < 0 && flying){
            track.setItemType(segment, (short) 9);
            track.scheduleEvent(segment, 250*2, -1);
        }
        if(flying) {
            setTrackPosition((short) (getSegmentStart()+flightSpeed), getSegmentCenter());
        }
    }

    protected void handleEvent(int segment, int eventType) {
        short item = track.getItemKind(segment);
        if(item >= 12 && item < 17) {
            return;
        }
        // A rival already of kind 9 ignores further hits, so the sound and the event are not
        // repeated.
        if(track.getItemKind(getSegment()) != 9) {
            // hit, proceed...
            Game.settings.play(1, false);
            track.setItemType(getSegment(), (short) 9);
            track.scheduleEvent(getSegment(), 250*2, -1);

            setTrackPosition(getSegmentStart(), track.getItemLane(segment));
        }
    }

    public int getSpeed() {
    	return flightSpeed;
    }
}
