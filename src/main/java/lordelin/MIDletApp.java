/*
 * Lifecycle entry that builds one GameCanvas on first start, shows it, and runs it on a thread,
 * starting a new thread after each pause; quit reaches the MIDlet through the static instance.
 */
package lordelin;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class MIDletApp extends MIDlet {
  
	   private GameCanvas canvas; 
	   /**
	    * Set by the constructor so the static quit can reach the running MIDlet.
	    */
	   public static MIDletApp instance;
	   private Thread gameThread;
	   
	   public MIDletApp() {
		   instance = this;
	   }
	   
	   public void destroyApp(boolean unconditional) {}
	   
		public void pauseApp() {
			canvas.hideNotify();
			// Clearing this makes the next startApp start a new thread over the same canvas.
			gameThread = null;
		}
		
		public static void quit() {
			instance.destroyApp(true);
			instance.notifyDestroyed();
			instance = null;
		}
		
		public void startApp() {
			if(canvas == null) {
				canvas = new GameCanvas();
				Display.getDisplay(this).setCurrent(canvas);
			}
			else {
				// resuming: notify the canvas and re-show the current displayable
				canvas.showNotify();
				Display.getDisplay(this).setCurrent(Display.getDisplay(this).getCurrent());
			}
			
			if(gameThread == null) {
				gameThread = new Thread(canvas);
				gameThread.start();
			}

		}

}
