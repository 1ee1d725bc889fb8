import javax.microedition.lcdui.Graphics;

/**
 * A screen that MainCanvas drives: update and paint once a frame, setArg then init when it is
 * shown again as a sub-screen, and the hide and show notices of the canvas.
 */
public interface Screen {
	void update();

	void paint(Graphics g);

	void hideNotify();

	void showNotify();

	void setArg(int arg);

	void init();
}
