/*
 * Full-screen canvas that draws Didmo.splashImage at the top-left corner and drops the shared
 * image reference once the canvas is hidden.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

class SlideCanvas extends Canvas {
	long startTime;

	public SlideCanvas() {
		setFullScreenMode(true);
	}
	
	protected void showNotify() {
		// startTime records when the canvas became visible, and the repaint finishes before
		// Didmo.instance is queued to run serially on the UI thread.
		startTime = System.currentTimeMillis();
		refreshDisplay();
		Display.getDisplay(Didmo.instance).callSerially(Didmo.instance);
	}
	
	protected void hideNotify() {
		Didmo.splashImage = null;
	}
	
	void refreshDisplay() {
		repaint();
		serviceRepaints();
	}
	
	public void paint(Graphics g) {
		if (Didmo.splashImage != null) g.drawImage(Didmo.splashImage, 0, 0, 
				Graphics.TOP | Graphics.LEFT);
	}
}
