/*
 * Plays back a composite sprite that is looked up by name on every call rather than held. setFrame
 * reads the frame's duration and looping flag from the sprite, and advance adds engine time steps
 * against that duration. A frame change sets pending, so the next GL draw preloads the track
 * before it draws. onStart queues this animator with the render queue and keeps the thread as the
 * listener that draw installs. The stack-based draw overloads hand curve and sample filling
 * straight to the sprite.
 */
package extend;

import adapter.AdaEGL20;

import common.IntStack;

import engine.CompositeSprite;
import engine.EngineBase;
import engine.RenderQueue;
import engine.ScriptThread;

/**
 * 动画精灵
 */
public class CompositeAnimator extends Animator {

    public String name;        // 精灵名称
    public boolean pending;    // 轨道待初始化

    /**
     * 构造函数 - 从名称创建
     * @param spriteName 精灵名称
     * @param frameIndex 帧索引 < 0 时直接赋值
     */
    public CompositeAnimator(String spriteName, int frameIndex) {
        name = spriteName;
        if (frameIndex < 0) {
            // A negative index is stored as is, so no sprite lookup runs and duration, looping and
            // pending keep their previous values.
            frame = frameIndex;
        } else {
            setFrame(frameIndex);       // 跳转到指定帧
        }
    }
    
    /**
     * 获取合成精灵
     */
    public CompositeSprite getSprite() {
        return CompositeSprite.obtain(name);
    }
    
    /**
     * 跳转到指定帧
     */
    @Override
    public void setFrame(int frameIndex) {
        // 标记需要初始化轨道
        super.setFrame(frameIndex);
        pending = true;
        
        // 获取帧时长
        CompositeSprite sprite = CompositeSprite.obtain(name);
        // The sprite's frame duration is scaled by 100; for example, a stored 5 becomes 500.
        duration = sprite.getDuration(frameIndex) * 100;
        
        // 检查是否循环
        looping = sprite.isLooping(frameIndex);
        
        // 循环模式减去一个时间步
        if (looping && duration > 100) {
            // A looping frame of 500 plays as 400. A duration of exactly 100 is left unchanged
            // because the test is strict.
            duration -= 100;
        }
        
        time = 0;
    }
    
    /**
     * 绘制动画 - 带模型视图矩阵
     */
    public void draw(AdaEGL20 gl, int frame, int time, int x, int y, int z) {
        CompositeSprite sprite = getSprite();
        
        // 待初始化时绑定轨道
        if (pending) {
            sprite.preload(gl, frame, track);
            // Clearing the flag right after preload means only the first GL draw after a setFrame
            // binds the track.
            pending = false;
        }
        
        // 可见时应用动画
        if (visible) {
            sprite.playSounds(frame, time);
        }
        
        // 设置渲染队列
        RenderQueue.setListener(callback);
        // The listener chosen in onStart is installed just before drawAt, which passes the same
        // track that preload used.
        sprite.drawAt(gl, frame, time, x, y, z, track);
    }
    
    /**
     * 填充曲线到栈
     */
    @Override
    public void draw(IntStack stack, int frame, int time) {
        getSprite().fillCurve(stack, frame, time);
    }
    
    /**
     * 填充采样到栈
     */
    @Override
    public void draw(IntStack stack, int frame, int time, boolean fill) {
        getSprite().fillSamples(stack, frame, time, fill);
    }
    
    /**
     * 动画开始回调
     */
    @Override
    public void onStart(ScriptThread thread, int x, int y, int z) {
        // 加入渲染队列
        RenderQueue.enqueueCompositeAnimator(this, frame, time, x, y, z);
        
        // 渲染中则无回调
        callback = RenderQueue.isRendering() ? null : thread;
    }
    
    /**
     * 跳转到指定时间
     */
    @Override
    public void setTime(int t) {
        super.setTime(t);
        
        // 循环时取模
        if (t >= duration && looping && duration > 100) {
            // The time left by super.setTime wraps into the duration, for example 950 % 400 = 150.
            // It never wraps for non-looping frames or for durations of 100 or less.
            time %= duration;
        }
    }
    
    /**
     * 推进一帧
     */
    @Override
    public boolean advance() {
        // The flag is cleared each step, so it reports only whether this step reached the end.
        finished = false;
        
        // 累加时间
        time += EngineBase.getLimit();
        
        if (time >= duration) {
            if (looping) {
                // 循环: 重置时间
                if (duration > 100) {
                    // A looping frame restarts at 0 and drops any overshoot. With a duration of
                    // 100 or less, time keeps growing and the frame never reports finished.
                    time = 0;
                }
            } else {
                // 非循环: 标记结束
                finished = true;
            }
        }
        return finished;
    }
}
