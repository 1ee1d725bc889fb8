/*
 * Entry point: the constructor registers itself in GameUtil, builds the canvas and runs its update
 * loop on a new thread, then destroys itself once update returns. Pause and start pause and resume
 * all sounds.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	public MainCanvas game;

	public GameMIDlet() {
        super();
        
		GameUtil.midlet = this;
        
		game = new MainCanvas();
        new Thread(this).start( );
	}
    
	public void startApp() {
		Sound.resumeAll();
	}
    
	public void pauseApp() {
		Sound.pauseAll();
		GameUtil.paused = true;
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
    
    public void run() {
        // Blocks for the whole game, so destroyApp runs only after the loop inside update ends.
        game.update();
        destroyApp(true);
    }
}
