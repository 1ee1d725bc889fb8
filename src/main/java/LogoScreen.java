/*
 * Shows a sequence of logo pages from logo.pak, each an image over a solid colour. A page advances
 * after 20 ticks or on a key press; after the last page the screen changes to screen 2 with a
 * slower transition. setArg stores the page index, and init loads that page's image and colour and
 * restarts the timer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LogoScreen implements Screen {
	private int pageCount;
    private byte[] colors = null;
	private int index = 0;
	private Image logo;
	private int color;
	private int timer = 0;
    
	public LogoScreen() {
		GameUtil.frameDelay = 100;
		
		MainCanvas.setTransitionSpeed(2);
		MainCanvas.setTransition(-1);
		
		GameUtil.loadPak("/logo.pak", 0, 0, 0);
		GameUtil.loadPak("/logo.pak");
        
		pageCount = GameUtil.logoPages.length - 1;
		
		colors = GameUtil.readColors(pageCount);
		init();
	}
	
	public final void setArg(int i) {
		index = i;
	}
	
	public final void init() {
		logo = GameUtil.loadImage(index);
		
		int offset = (index * 3);
        
		// background colour is stored as three RGB bytes per page
		if (colors.length > offset) {
			color = 0xFF000000
				| ((colors[offset] & 0xFF) << 16)
				| ((colors[offset + 1] & 0xFF) << 8)
				| (colors[offset + 2] & 0xFF);
		}
		
		timer = 0;
	}
	
	public final void hideNotify() {}
	
	public final void showNotify() {}
	
	public final void update() {
		if ((timer >= 20) || MainCanvas.isKeyPressed(-1)) {
			// pageCount is one less than logoPages.length. With pageCount 3, pages 0 and 1 move on
			// and page 2 ends the sequence.
			if (index < pageCount - 1) {
				MainCanvas.showSubScreen(index + 1);
			} else {
				GameUtil.closePak();
				GameUtil.loadPak("/logo.pak");
				MainCanvas.setTransitionSpeed(1);
				MainCanvas.setTransition(6);
				MainCanvas.switchScreen(2);
			}
		}
		
		timer++;
	}
	
	public final void paint(Graphics g) {
		MainCanvas.fillScreen(g, color);
		
		GameUtil.drawImage(g, logo, GameUtil.viewX, GameUtil.viewY, GameUtil.viewWidth, GameUtil.viewHeight, Sprite.TRANS_NONE,
                                     Graphics.HCENTER | Graphics.VCENTER
		);
	}
	
	
}
