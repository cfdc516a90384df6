/*
 * Plays a frame-by-frame sprite animation found by name through Animation.load, turning its frame
 * durations into time units and advancing time on each step. setFrame marks the animator dirty, so
 * the next graphics draw preloads that frame before drawing it. onStart puts this animator on the
 * RenderQueue. advance adds EngineBase.getLimit() on each call and then either wraps a looping
 * frame or reports completion.
 */
package extend;

import adapter.AdaEGL20;

import common.IntStack;

import engine.Animation;
import engine.EngineBase;
import engine.RenderQueue;
import engine.ScriptThread;

/**
 * 逐帧动画控制
 */
public class SpriteAnimator extends Animator
{
    public String name;
    /** 重新准备资源 */
    public boolean dirty;

    public SpriteAnimator(String name, int frame)
    {
        this.name = name;
        // A negative frame is stored without loading the sprite, so duration stays 0 and nothing
        // is preloaded.
        if(frame < 0)
        {
            super.frame = frame;
        }
        else
        {
            setFrame(frame);
        }
    }

    public Animation getSprite()
    {
        return Animation.load(name);
    }

    @Override
    public void setFrame(int frame)
    {
        super.setFrame(frame);
        dirty = true;
        Animation sprite = Animation.load(name);
        // Durations are in ticks of 100 time units. Example: duration 5 gives 500, and a looping
        // frame drops to 400, so time wraps at the start of the last tick.
        duration = sprite.getDuration(frame) * 100;
        looping = sprite.isLooping(frame);
        if(looping && duration > 100)
        {
            // 循环播放时结束时间减去一格
            duration -= 100;
        }
        time = 0;
    }

    public void draw(AdaEGL20 graphics, int frame, int time, int x, int y)
    {
        Animation sprite = getSprite();
        if(dirty)
        {
            sprite.preload(graphics, frame, track);
            dirty = false;
        }
        if(visible)
        {
            // Sounds play only for a visible animator; drawing happens either way.
            sprite.playSounds(frame, time);
        }
        RenderQueue.setListener(callback);
        sprite.drawAt(graphics, frame, time, x, y, track);
    }

    @Override
    public void draw(IntStack out, int frame, int time)
    {
        getSprite().applyEvents(out, frame, time);
    }

    @Override
    public void draw(IntStack out, int frame, int time, boolean flag)
    {
        getSprite().applyTrack(out, frame, time, flag);
    }

    @Override
    public void onStart(ScriptThread thread, int x, int y, int z)
    {
        RenderQueue.enqueueSpriteAnimator(this, frame, time, x, y);
        // The thread becomes the render listener only when this starts outside a render pass.
        callback = RenderQueue.isRendering() ? null : thread;
    }

    @Override
    public void setTime(int time)
    {
        this.time = time;
        if(time >= duration && looping && duration > 100)
        {
            time %= duration;
        }
    }

    @Override
    public boolean advance()
    {
        finished = false;
        time += EngineBase.getLimit();
        // Example: with duration 400, limit 60 and time 360, time becomes 420, so a looping frame
        // restarts at 0. A looping frame of 100 or less never wraps or finishes. finished is true
        // only for a non-looping frame past its end, and it is cleared again on each call.
        if(time >= duration)
        {
            if(looping)
            {
                if(duration > 100)
                {
                    time = 0;
                }
            }
            else
            {
                finished = true;
            }
        }
        return finished;
    }

}
