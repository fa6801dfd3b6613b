package ralreto;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Simple slide show, one image per slide.
 * Stops automatically after displayed last image or after keypress.
 */
public final class SlideshowCanvas extends FullCanvas implements Runnable {
    /** a single image + text */
    private static class Slide {
        public Image image;
		public String text;
		
        Slide(Image i) {
        	this.image = i;
        }
    }

    /** images that slides are created from */
    private Vector images = new Vector();

    /** index for currentImage */
    private int index;

    /** interval between consecutive images (ms) */
    private static int frameDelayMs = 2000;
    private long intervalMs = frameDelayMs;

    private Image currentImage;
    private boolean running;

    /** return the image of the current slide, loading it from its path if needed */
    private Image loadCurrentImage() {
    	// A slide without an image is loaded from its text as a resource path. If that fails, null
    	// is returned and paint() draws the text instead.
    	Slide next = (Slide) images.elementAt(index);
        Image img = next.image;
    	try {
    		if(img == null) {
    			img = Image.createImage(next.text);
    		}
    	} catch (IOException e) {
    	}
    	return img;
    }
    /** Add specified image to the list. */
    public void addImage(Image img) {
        // A null image is refused, so slides added here always have an image.
        if(img == null) throw new NullPointerException();
        images.addElement(new Slide(img));
        if(currentImage == null) {
            currentImage = loadCurrentImage();
        }
    }

    /**
     * Checks if last image is currently being displayed.
     * @return true if current image was added as last.
     */
    public boolean isLastImage() {
        // False on an empty list, because index 0 never equals -1.
        return (index == images.size()-1);
    }

    /**
     * Replace current image with the next one.
     */
    public void nextImage() {
        // Past the last image the show stops instead of advancing, so the last slide stays on
        // screen.
        if(isLastImage()) { // last image, stop
            running = false;
            return;
        }
        index++;
        repaint();
        serviceRepaints();
    }

    /** Draws the current slide. */
    public void paint(Graphics canvas) {
            canvas.setColor(0xFFFFFFFF);
            canvas.fillRect(0, 0, getWidth(), getHeight());
        // Reloaded on every paint, so it always follows index.
        currentImage = loadCurrentImage();
        if(currentImage == null) {
            canvas.drawString(((Slide) images.elementAt(index)).text, 0, getHeight()/2, Graphics.BASELINE | Graphics.LEFT);
        } else {
            canvas.drawImage(currentImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** On pressing any key, stop abruptly. */
    protected void keyPressed(int key) {
        running = false;
    }

    /** Start slide show; returns when the slide show stops.
     * @see #nextImage()
     */
    public void run() {
        running = true;
        // Each deadline is the previous one plus intervalMs, not now plus intervalMs, so delays do
        // not add up. After a long stall the slides advance on consecutive passes until the show
        // catches up.
        long nextFrame = System.currentTimeMillis() + intervalMs;
        while(running) {
            if(System.currentTimeMillis() > nextFrame) {
                nextFrame += intervalMs;
                nextImage();
            }
            // give other threads a chance to run
            Thread.yield();
        }
    }
}
