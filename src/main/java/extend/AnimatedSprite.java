/*
 * Plays a skeleton sequence of a named effect, measuring time in units of 100 per sequence frame.
 * setFrame and update reload the duration and looping flag from the skeleton, and advance steps
 * time by the engine limit and reports when a non-looping sequence has ended. update also records
 * the previous frame and time so drawing can blend from them while timeLeft counts down.
 * selectSprite may swap the effect by view depth using keyframes.
 */
package extend;

import adapter.AdaEGL20;
import common.IntStack;
import common.ObjectList;
import engine.Effect;
import engine.EngineBase;
import engine.RenderQueue;
import engine.ScriptThread;
import engine.detail.JsValue;
import engine.detail.Skeleton;
import ext.Matrix;

public class AnimatedSprite extends Animator
{
	public String name;
	public Keyframe[] keyframes;
	public int totalTime;
	public int timeLeft;
	public int prevFrame;
	public int prevTime;
	
	public class Keyframe
	{
		public float threshold;
		public String spriteName;
	}
	
	public AnimatedSprite(String name, int frame)
	{
		this.name = name;

		// A negative frame skips the skeleton lookup done in the override.
		if(frame < 0)
			super.setFrame(frame);
        else
			setFrame(frame);
	}

	/**
	 * Share of the blend still remaining, e.g. timeLeft 150 of totalTime 300 gives 50. It is zero
	 * once timeLeft drops to 0 or below, which also avoids dividing by a zero totalTime.
	 */
	private int progressPercent()
	{
		if(timeLeft > 0)
			return (timeLeft * 100) / totalTime;
		else
			return 0;
	}
	
	public Effect getSprite()
	{
		return Effect.load(name);
	}
	
	public Effect selectSprite(AdaEGL20 gl, float x, float y, float z)
	{
		String spriteName;
		if (keyframes != null)
		{
			Matrix view = gl.getViewModelMatrix();
			// Distance in front of the camera: the negated view-space z of (x, y, z, 1).
			float depth = -(
                    view.m20 * x +
                    view.m21 * y +
                    view.m22 * z +
                    view.m23);

			// Scans from the last keyframe down and takes the first whose threshold lies below
			// depth; with thresholds in ascending order that is the highest one passed.
			int i = keyframes.length - 1;
			while(i >= 0)
			{
				if(keyframes[i].threshold < depth)
				{
					spriteName = keyframes[i].spriteName;
					return Effect.load(spriteName);
				}
				i--;
			}
		}
		spriteName = name;
		return Effect.load(spriteName);
	}

	@Override
	public void setFrame(int frame)
	{
		super.setFrame(frame);
		
		Skeleton anim = getSprite().getSkeleton();
		duration = anim.getSequenceLength(frame) * 100;
		looping = anim.isLooping(frame);
		
		// Non-looping sequences end at the start of their last frame, e.g. 5 frames give 400, not
		// 500.
		if(!looping)
			duration -= 100;
		
		timeLeft = 0;
		time = 0;
	}

	@Override
	public void update(int frame, int limit)
	{
		totalTime = 100 * limit;
		prevFrame = this.frame;
		prevTime = time;
		timeLeft = totalTime;
		
		this.frame = frame;
		
		Skeleton anim = getSprite().getSkeleton();
		duration = anim.getSequenceLength(frame) * 100;

		// As in setFrame: a non-looping sequence stops at the start of its last frame.
		looping = anim.isLooping(frame);
		if(!looping)
		{
			if(duration > 100)
				duration -= 100;
		}
		
		time = 0;
	}
	
	public void draw(AdaEGL20 gl, int fromFrame, int fromTime, int frame, int time, int progress, int x, int y, int z)
	{
		Effect sprite = selectSprite(gl, x, y, z);

		Skeleton anim = sprite.getSkeleton();
		if(anim == null)
		{
			sprite.drawAt(gl, x, y, z, track);
			return;
		}

		if(visible)
			anim.playSounds(frame, time);

		if(progress > 0)
			sprite.drawWithOffset(gl, fromFrame, fromTime, frame, time, progress / 100.0f, x, y, z, track);
        else
			sprite.drawAtOffset(gl, frame, time, x, y, z, track);
	}

	@Override
	public void draw(IntStack out, int frame, int time){
		getSprite().applyEvents(out, frame, time);
	}

	@Override
	public void draw(IntStack out, int frame, int time, boolean flip){
		getSprite().applyTrack(out, frame, time, flip);
	}

	@Override
	public void onStart(ScriptThread thread, int x, int y, int z)
	{
		RenderQueue.enqueueAnimatedSprite(this, prevFrame, prevTime, frame, time, progressPercent(), x, y, z);
	}

	@Override
	public void setTime(int time){
		super.setTime(time);
		if(time >= duration && looping)
		{
			if(duration > 100)
				this.time %= duration;
		}
	}

	public void setKeyframes(ObjectList keyframes)
	{
		// Entries alternate number and name; an odd trailing entry is dropped by the integer
		// division.
		this.keyframes = new Keyframe[keyframes.size() / 2];
		for(int i = 0; i < this.keyframes.length; i++)
		{
			Keyframe keyframe = new Keyframe();
			keyframe.threshold = ((JsValue) keyframes.get(i*2+0)).getNumber();
			keyframe.spriteName = ((JsValue) keyframes.get(i * 2 + 1)).getString();
			this.keyframes[i] = keyframe;
		}
	}

    @Override
    public boolean advance()
    {
        this.finished = false;
        int timeAdjust = EngineBase.getLimit();
        time += timeAdjust;
        if(time >= duration)
        {
            if(looping)
            {
                // A looping sequence of one frame (duration 100 or less) is not rewound, so its
                // time keeps growing.
                if(duration > 100)
                    time = 0;
            }
            else
            {
                time = duration;
                finished = true;
            }
        }

        if(timeLeft > 0)
            timeLeft -= timeAdjust;

        return finished;
    }
}
