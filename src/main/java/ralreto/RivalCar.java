package ralreto;

class RivalCar extends Racer {
    private int offset;
    private int remaining = 10000;

    RivalCar(int speed) {
        this.offset = speed;
    }

    public void updateStun() {
        int segment = getSegment();
        short item = track.getItemKind(segment);
        boolean pos = item == 8;

        remaining -= 150;
        if(remaining < 0 && pos){
            track.setItemType(segment, (short) 9);
            track.scheduleEvent(segment, 250*2, -1);
        }
        if(pos) {
            setTrackPosition((short) (getSegmentStart()+offset), getSegmentCenter());
        }
    }

    protected void handleEvent(int segment, int x) {
        short item = track.getItemKind(segment);
        if(item >= 12 && item < 17) {
            return;
        }
        if(track.getItemKind(getSegment()) != 9) {
            // hit, proceed...
            Game.settings.play(1, false);
            track.setItemType(getSegment(), (short) 9);
            track.scheduleEvent(getSegment(), 250*2, -1);

            setTrackPosition(getSegmentStart(), track.getItemLane(segment));
        }
    }

    public int getSpeed() {
    	return offset;
    }
}
