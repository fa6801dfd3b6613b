package ralreto;

/**
 * Listener interface for receiving race events.
 *
 */
public interface RaceListener {
    /** Called when the race starts. */
    public void onStart(RaceControl screen);

    /** Called when the race has finished. */
    public void onFinish(RaceControl screen);
}
