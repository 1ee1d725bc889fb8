/**
 * These values are fixed when the interface is initialised; later view changes are not seen.
 */
public interface ScreenConstants {
	int screenX		= GameUtil.viewX;
	int screenY		= GameUtil.viewY;
	int screenWidth		= GameUtil.viewWidth;
	int screenHeight	= GameUtil.viewHeight;
	int width 		= screenWidth;
	int randomOffset	= FixedMath.fixedMilli( 0, 500 );
	int rightMargin		= GameUtil.viewWidth - 38;
	int slotHeight		= screenHeight / 3;
}
