/*
 * Lifecycle controls for a race run as a Runnable, with listener registration.
 */
package ralreto;

public interface RaceControl extends Runnable {
	
	void start();
	
	void pause();

	void stop();

	void addListener(RaceListener l);
}
