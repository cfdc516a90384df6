/*
 * Static helpers find keyframes and replay per-tick event and sound data packed in arrays. The
 * instance part is a base animator holding frame, time, duration, looping and visibility state,
 * and its hook methods do nothing until a subclass overrides them. A tick here is 100 time units.
 * emitEventsAt and playSound act only when the tick of time differs from the tick of time minus
 * EngineBase.getPreviousLimit(), so each tick fires once as time moves forward. Event arrays are
 * runs of blocks, each starting with a header short that gives the tick in bits 5 to 15 and a data
 * count in its low 5 bits.
 */
package extend;

import common.IntStack;
import common.ObjectList;

import engine.EngineBase;
import engine.Music;
import engine.ScriptThread;

public class Animator
{
    /**
     * 二分索引查找
     * 此函数适用于数据元素全体是整型数值的应用场景：每帧的首个数据是时间刻度
     *
     * 此查找是带冗余选择的，即当数组长度没超过len * 16时，使用顺序查找，直到某个数大于当前数为止
     * 否则使用二分查找
     *
     * @param array 原始数组
     * @param element 需要查找的元素
     * @param len 数组中的步径（步径在当前应用中实际上是一个帧有多少个属性）
     * @return int 查找到或者可向前取整时返回该帧的下标；顺序查找时若首帧已大于元素则返回 -len
     */
    public static int findFrameIndex(float[] array, int element, int len)
    {
        int length = array.length;
        // More than 16 * len floats switches to a binary search over frame numbers; shorter arrays
        // use the linear scan below.
        if(length > len << 4)
        {
            length /= len;
            // end starts at the frame count, one past the last frame; the range check below stops
            // the loop before pos can reach it.
            int end = length;
            int start = 0;
            while(end >= start)
            {
                if(end == start && (end < 0 || end >= length))
                {
                    break;
                }
                int pos = ((end - start) >> 1) + start;
                int value = (int) array[pos * len];
                if(element == value)
                {
                    return pos * len;
                }
                else if(element > value)
                {
                    start = pos + 1;
                }
                else
                {
                    end = pos - 1;
                }
            }
            // After the loop, end is the last frame whose time is below element. Example: len 3,
            // 20 frames timed 0, 10, ..., 190 and element 55 leave end at frame 5 and return 15;
            // element 200 leaves start at 20 and returns the last frame, 57; element -5 leaves end
            // at -1, clamped to frame 0.
            if(start >= length)
            {
                return array.length - len;
            }
            if(end < 0)
            {
                end = 0;
            }
            return end * len;
        }
        else
        {
            int index;
            for(index = 0; index < array.length; index += len)
            {
                int value = (int) array[index];
                if(value == element)
                {
                    return index;
                }
                if(value > element)
                {
                    break;
                }
            }
            // This returns the frame before the first larger time, so a first frame already past
            // element gives -len, and so does an empty array. When every frame is smaller, the
            // loop runs off the end and this gives the last frame if array.length is a multiple of
            // len.
            return index - len;
        }
    }

    /**
     * 当播放位置进入新的刻度（每100个时间单位一格）或要求覆盖时，
     * 把该刻度上的帧事件依次压入队列
     * 每个事件块的头：高位（右移5位后取11位）是刻度，低5位是随后的数据个数
     *
     * @param array     帧事件列队
     * @param events    帧事件数据
     * @param time      当前播放的位置
     * @param overwrite 为 true 时即使刻度未变化也压入
     */
    public static void emitEventsAt(IntStack array, short[] events, int time, boolean overwrite)
    {
        int previous = (int) ((time - EngineBase.getPreviousLimit()) * 0.01f);
        int current = (int) (time * 0.01f);
        if(overwrite || previous != current)
        {
            // Blocks must be in ascending tick order because the scan stops at the first tick past
            // current; i skips a header plus its count of data shorts.
            for(int i = 0, index = 0; i < events.length; i += (events[i] & 31) + 1)
            {
                // The & 0x7ff keeps 11 bits, which also drops the sign bits copied in when a
                // negative short widens.
                int offset = (events[i] >>> 5) & 0x7ff;
                if(offset > current)
                {
                    break;
                }
                else if(offset == current)
                {
                    // Example: header (3 << 5) | 2 at tick 3 pushes the next two shorts.
                    for(index = 0; index < (events[i] & 31); index++)
                    {
                        array.push(events[i + index + 1]);
                    }
                    break;
                }
            }
        }
    }

    /**
     * 查找刻度等于 time 的事件块，把其中 strike * 个数 个数据依次压入队列
     * 事件块头的格式与 emitEventsAt 相同
     *
     * @param array  帧事件列队
     * @param events 帧数据
     * @param time   要查找的刻度
     * @param strike 每个单位包含的数据个数
     */
    public static void emitFrameEvents(IntStack array, short[] events, int time, int strike)
    {
        // Unlike emitEventsAt, time is compared to the tick directly rather than divided by 100,
        // and each block holds strike times its count of data shorts.
        for(int i = 0, index = 0; i < events.length; i += strike * (events[i] & 31) + 1)
        {
            int offset = (events[i] >>> 5) & 0x7ff;
            if(offset > time)
            {
                break;
            }
            else if(offset == time)
            {
                for(index = 0; index < strike * (events[i] & 31); index++)
                {
                    array.push(events[i + index + 1]);
                }
                break;
            }
        }
    }


    /**
     * 播放声音效果
     * 当播放位置进入新的刻度时，在（刻度, 音效）成对排列的数据中查找该刻度并播放对应音效
     *
     * @param events 帧列队
     * @param time   当前播放的位置
     */
    public static void playSound(short[] events, int time)
    {
        int previous = (int) ((time - EngineBase.getPreviousLimit()) * 0.01f);
        int current = (int) (time * 0.01f);
        if(previous != current)
        {
            // events holds (tick, sound) pairs in any order; only the first pair matching the tick
            // plays.
            for(int i = 0; i < events.length; i += 2)
            {
                if(events[i] == current)
                {
                    Music.play(Music.toWavPath(events[i + 1]));
                    break;
                }
            }
        }
    }

    //---------------------------------------------------------------
    // Overrides
    //---------------------------------------------------------------
    public void setFrame(int frame)
    {
        this.frame = frame;
    }

    public void update(int frame, int limit)
    {
    }

    public void draw(IntStack out, int frame, int time)
    {
    }

    public void draw(IntStack out, int frame, int time, boolean flag)
    {
    }

    public void setTrack(ObjectList list)
    {
        this.track = list;
    }

    public void onStart(ScriptThread thread, int x, int y, int z)
    {
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setTime(int time)
    {
        this.time = time;
    }

    /**
     * The base version never reports finished; SpriteAnimator overrides it to move time forward.
     */
    public boolean advance()
    {
        return false;
    }

    //---------------------------------------------------------------
    // Properties
    //---------------------------------------------------------------
    public ObjectList track;
    /** 帧序号 */
    public int frame;
    /** 当前时间 */
    public int time;
    /** 最大时间帧（已乘以100，<code>>duration</code>会出发切换循环帧）*/
    public int duration;
    /** 是否循环一个周期 */
    public boolean looping;
    /** 是否已播放完成 */
    public boolean finished;
    public boolean visible = true;
    /**
     * SpriteAnimator.onStart sets this, and its draw passes it to RenderQueue.setListener.
     */
    public ScriptThread callback;

    //---------------------------------------------------------------
    // Interfaces
    //---------------------------------------------------------------
    public int getFrame()
    {
        return frame;
    }

    public int getTime()
    {
        return time;
    }

    public int getDuration()
    {
        return duration;
    }

}
