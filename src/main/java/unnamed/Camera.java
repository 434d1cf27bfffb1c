/*
 * Keeps a 240x320 view window on the map, aimed at the centre point offsetX/offsetY. updateCamera
 * turns that centre into a top-left corner, clamps it to worldBounds when clampToWorld is set and
 * then to the map size, and then either jumps there or steps posX/posY toward it. The resulting
 * rectangle is written into viewBounds, and setOffset moves the centre that the next update aims
 * at.
 */
package unnamed;

public final class Camera {

	public static int offsetX = 120;
	public static int offsetY = 160;
	public static int posX;
	public static int posY;
	public static short[] viewBounds = new short[4];
	public static short[] worldBounds = new short[4];
	public static boolean clampToWorld;
	public static Actor target;

	public static final void updateCamera(boolean interpolate) {
		// Centre minus half the screen, so the default offsetX of 120 gives corner x 0.
		int offsetPosX = offsetX - 240 / 2;
		int offsetPosY = offsetY - 320 / 2;
		if (clampToWorld) {
			if (offsetPosX < worldBounds[0]) {
				offsetPosX = worldBounds[0];
			}
			// The upper bound is size-240-1, so with width 480 the corner reaches at most 239; map
			// clamps run after world clamps and override them.
			if (offsetPosX >= worldBounds[2] - 240) {
				offsetPosX = worldBounds[2] - 240 - 1;
			}
			if (offsetPosY < worldBounds[1]) {
				offsetPosY = worldBounds[1];
			}
			if (offsetPosY >= worldBounds[3] - 320) {
				offsetPosY = worldBounds[3] - 320 - 1;
			}
			if (offsetPosX < 0) {
				offsetPosX = 0;
			}
			if (offsetPosX >= MainCanvas.mapManager.map.width - 240) {
				offsetPosX = MainCanvas.mapManager.map.width - 240 - 1;
			}
			if (offsetPosY < 0) {
				offsetPosY = 0;
			}
			if (offsetPosY >= MainCanvas.mapManager.map.height - 320) {
				offsetPosY = MainCanvas.mapManager.map.height - 320 - 1;
			}
		} else {
			if (offsetPosX < 0) {
				offsetPosX = 0;
			}
			if (offsetPosX >= MainCanvas.mapManager.map.width - 240) {
				offsetPosX = MainCanvas.mapManager.map.width - 240 - 1;
			}
			if (offsetPosY < 0) {
				offsetPosY = 0;
			}
			if (offsetPosY >= MainCanvas.mapManager.map.height - 320) {
				offsetPosY = MainCanvas.mapManager.map.height - 320 - 1;
			}
		}
		if (interpolate) {
			int diffX = offsetPosX - posX;
			int diffY = offsetPosY - posY;
			int absX = diffX >= 0 ? diffX : -diffX;
			int absY = diffY >= 0 ? diffY : -diffY;
			// Caps the step on the larger axis at 30 and scales the other axis by an 8.8
			// fixed-point ratio to keep the direction. A difference of (90,45) gives ratio 128,
			// then diffX 30 and diffY 15; equal magnitudes are not capped.
			if (absX > absY) {
				if (absX > 30) {
					int ratio = (diffY << 8) / diffX;
					diffX = diffX > 0 ? 30 : -30;
					diffY = (ratio * diffX) >> 8;
				}
			} else if (absX < absY) {
				if (absY > 30) {
					int ratio = (diffX << 8) / diffY;
					diffY = diffY > 0 ? 30 : -30;
					diffX = (ratio * diffY) >> 8;
				}
			}
			// Moves half the remaining step when it is above 5, otherwise the whole step, so
			// motion eases out and then lands exactly.
			if (Math.abs(diffX) > 5) {
				posX += diffX / 2;
			} else {
				posX += diffX;
			}
			if (Math.abs(diffY) > 5) {
				posY += diffY / 2;
			} else {
				posY += diffY;
			}
		} else {
			// A jump also rebuilds the centre from the clamped corner, so the stored centre
			// matches the window.
			posX = offsetPosX;
			posY = offsetPosY;
			offsetX = offsetPosX + 240 / 2;
			offsetY = offsetPosY + 320 / 2;
		}
		viewBounds[0] = (short) posX;
		viewBounds[1] = (short) posY;
		viewBounds[2] = (short) (posX + 240);
		viewBounds[3] = (short) (posY + 320);
	}

	public static final void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}
}
