/**
 * Shared layout and speed values, computed from GameUtil's view fields once, when the interface's
 * fields are initialized.
 */
public interface ScreenConstants {
	int screenX		= GameUtil.viewX;
	int screenY		= GameUtil.viewY;
	int screenWidth		= GameUtil.viewWidth;
	int screenHeight	= GameUtil.viewHeight;
	int visibleWidth	= screenWidth;
	int enemySpeed		= FixedMath.fixedMilli( 0, 500 );
	int bossBarWidth	= GameUtil.viewWidth - 38;
	int dialogHeight	= screenHeight / 3;
}
