/*
 * Runs a touch button as a small state machine driven by GestureTracker: handleInput presses the
 * button when a touch starts inside its bounds, keeps it pressed while the drag stays within a
 * padded area, and cancels it otherwise. Only one button at a time owns the touch, held in the
 * static active field. Each mode is mapped through stateMap to a frame of the sprite animation,
 * and a released press is reported once as mode 3 before returning to 0.
 */
package extend;

import adapter.AdaEGL20;
import common.IntStack;
import common.ObjectList;
import engine.GestureTracker;
import engine.RenderQueue;
import engine.SpriteImage;
import ext.Matrix;
import ext.Vector3;

/**
 * Tracks button state and animates its sprite.
 */
public class ButtonWidget
{
	public SpriteAnimator animation;
	private int mode = 0;
	private boolean fresh;
	private int[] bounds = new int[4];
	private int[] stateMap;
	private int currentState;
	private boolean disabled;
	private Matrix transform = new Matrix();
	private float[] clipRect = new float[4];	

	private static String defaultName;
	private static int defaultState;
	private static ButtonWidget active;

	private static IntStack buffer = new IntStack();
	private static Vector3 tmpVector = new Vector3();
	private static Matrix tmpMatrix = new Matrix();

	public ButtonWidget(String name, int stateMode)
	{
		this.fresh = true;

		if(name != null)
		{
			this.animation = new SpriteAnimator(name, -1);
			this.animation.setFrame(0);
			
			buffer.clear();
			// Frame 0's track is written into the buffer; entries 1 to 4 are taken as the x, y,
			// width and height that hitTest checks.
			animation.draw(buffer, 0, 0);
			
			for(int i = 1; i < 5; i++)
				bounds[i - 1] = buffer.get(i);
		}
		
		buildStateMap(stateMode);
	}

	public ButtonWidget(int width, int height, int align)
	{
		this.fresh = true;
		this.bounds[0] = (int) SpriteImage.horizontalOffset(align, width);
		this.bounds[1] = (int) SpriteImage.verticalOffset(align, height);
		this.bounds[2] = width;
		this.bounds[3] = height;

		if(defaultName != null)
		{
			this.animation = new SpriteAnimator(defaultName, -1);
			this.animation.setFrame(0);
			
			buildStateMap(defaultState);
		}
		else
			buildStateMap(4);
	}

	public static void releaseIfIdle()
	{
		// With no touch in progress, the active press is ended through setMode, which turns a
		// pressed mode into 3 so the release is reported.
		if(GestureTracker.getState() == 0)
		{
			if(active != null)
				active.setMode(0);

			active = null;
		}
	}

	public void setDisabled(boolean disabled)
	{
		if(this.disabled == disabled)
			return;

		this.disabled = disabled;
		setMode(disabled ? 4 : 0);

		if(active == this)
			active = null;
	}

	/**
	 * Maps each mode (index 0 to 4) to an animation frame; e.g. for mode 2, a disabled button
	 * (mode 4) shows frame 2 and a freshly pressed one frame 1.
	 */
	private void buildStateMap(int mode)
	{
		switch(mode)
		{
		case 1:
			stateMap = new int[] {0, 0, 0, 0, 1};
			break;
			
		case 2:
			stateMap = new int[] {0, 1, 0, 0, 2};
			break;

		case 3:
		case 4:
			stateMap = new int[] {0, 1, 0, 2, 3};
			break;
		}
	}

	public static void setDefaults(String name, int state){
		defaultName = name;
		defaultState = state;
	}

	public static ButtonWidget getActive(){
		return active;
	}

	private void setMode(int mode)
	{
		// Leaving a pressed mode for idle becomes mode 3, the one-shot release.
		if (mode == 0 && (this.mode == 1 ||
				this.mode == 2)) {
			mode = 3;
		}
		
		applyState(mode);
		this.mode = mode;
	}

	public static void clearActive()
	{
		if(active != null)
			active.deactivate();

		active = null;
	}

	private void applyState(int mode)
	{
		if(currentState == stateMap[mode])
			return;
		
		currentState = stateMap[mode];
		if(animation == null)
			return;
		
		animation.setFrame(stateMap[mode]);

		// After the first change, returning to idle jumps to the end of the frame's sequence
		// instead of replaying it.
		if(mode == 0 && !fresh)
			animation.setTime(animation.duration - 1);

		fresh = false;
	}

	private boolean hitTest(boolean extended)
	{
		float x = GestureTracker.getX();
		float y = GestureTracker.getY();

		// Clip rect check: only applies in non-extended mode (press phase).
		// Release phase (extended=true) uses only padded-bounds check.
		if(!extended && clipRect[2] > 0.0f && clipRect[3] > 0.0f)
		{
			if(x < clipRect[0] || x > clipRect[0] + clipRect[2]
					|| y < clipRect[1] || y > clipRect[1] + clipRect[3])
				return false;
		}

		float localX, localY;
		// With no rotation or shear terms, inverting reduces to undoing scale and translation per
		// axis: m00 2 and m03 10 map x 30 to local 10. Otherwise the full matrix is inverted.
		if(transform.m01 != 0.0f || transform.m10 != 0.0f
				|| transform.m12 != 0.0f || transform.m21 != 0.0f)
		{
			tmpMatrix.fromMatrix(transform);
			tmpMatrix.invert();
			tmpMatrix.transform(tmpVector.set(x, y, 0.0f));
			localX = tmpVector.x;
			localY = tmpVector.y;
		}
		else
		{
			localX = x / transform.m00 - transform.m03 / transform.m00;
			localY = y / transform.m11 - transform.m13 / transform.m11;
		}

		// Extended mode uses padding (24px each side)
		int padX = extended ? 24 : 0;
		int padY = extended ? 24 : 0;

		return localX > bounds[0] - padX
				&& localX < bounds[0] + bounds[2] + padX
				&& localY > bounds[1] - padY
				&& localY < bounds[1] + bounds[3] + padY;
	}

	private int consumeMode()
	{
		int result = mode;
        if(mode == 3)
            mode = 0;
		 
		return result;
	}

	public void draw(AdaEGL20 gl, float offsetX, float offsetY)
	{
		boolean pushed = offsetX != 0.0f || offsetY != 0.0f;

        if(mode == 3)
            mode = 0;

		if(pushed)
		{
			gl.pushMatrix();
			gl.translate(offsetX, offsetY, 0.0f);
		}

		transform.fromMatrix(gl.getViewModelMatrix());

		float[] offsets = RenderQueue.getClipRect();
		for(int i = 0; i < offsets.length; i++)
			clipRect[i] = offsets[i];

		if(animation != null){
			animation.draw(gl, animation.frame, animation.time, 0, 0);

			animation.advance();
		}

		if(pushed)
			gl.popMatrix();
	}
	
	public void setData(ObjectList mixInfo)
	{
		if(animation != null)
			animation.track = mixInfo;
	}

	public int handleInput(boolean allowed)
	{
		// No button owns the touch: a touch start inside the bounds makes this button active and
		// clears the 3D pick targets registered so far.
		if(!disabled && active == null && allowed)
		{
			switch(GestureTracker.getState())
			{
			case 1:
				if(hitTest(false))
				{
					setMode(1);
					active = this;
					PickTarget.clearTargets();
				}
				break;
			}

			return consumeMode();
		}

		if(active != this)
			return consumeMode();

		// Once the animation has finished, or there is none, an idle button is put back on its
		// idle frame.
		if(animation == null || animation.advance() || animation.duration == 1)
		{
			if(this.mode == 0)
				applyState(0);
		}

		// Input is ignored when not allowed or for one frame after release (mode 3)
		int state = allowed && this.mode != 3 ? GestureTracker.getState() : 0;

		switch(state)
		{
		case 2: 
			if(this.mode == 1 || this.mode == 2)
			{
				if(hitTest(true))
					this.mode = 2;
				else
				{
					// Dragging outside the padded bounds cancels the press and resets the gesture,
					// so no release is reported.
					this.mode = 0;
					GestureTracker.reset();
					deactivate();
				}
			}
			break;
		}

		return consumeMode();
	}

	public void loadAnimation(String name, int defaultState)
	{
		if(name != null)
		{
			animation = new SpriteAnimator(name, -1);
			animation.setFrame(0);
		}
		else
			animation = null;

		buildStateMap(defaultState);
	}

	public int[] getBounds()
	{
		return bounds;
	}

	/**
	 * Sets mode directly rather than through setMode, so a cancel never produces the mode 3
	 * release.
	 */
	public void deactivate()
	{
		applyState(0);
		mode = 0;

		if(active == this)
			active = null;
	}
}
