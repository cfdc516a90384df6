package adapter;

/**
 * The engine as the surface view drives it: frames, GL, lifecycle and input.
 */
public interface AdaManager {
	void updateFrame();

	void paintFrame(AdaEGL20 gl, boolean behind);

	int getFramePerSecond();

	void destroyEGL(AdaEGL20 gl);

	void destroy();

	void hideNotify();

	void showNotify();

	void keyPressed(int key);

	void keyReleased(int key);

	void pointerPressed(int x, int y);

	void pointerDragged(int x, int y);

	void pointerReleased(int x, int y);

	void gravityChanged(float x, float y, float z);
}
