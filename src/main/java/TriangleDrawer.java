/**
 * Fills a triangle on MainCanvas's shared off-screen Graphics.
 */
class TriangleDrawer {
	public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		MainCanvas.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
}
