/*
 * Loads binary animation files into cached objects and draws them frame by frame through AdaEGL20.
 * Each Animation holds channels of tracks whose 13-float keyframe records choose, per frame,
 * whether to draw another channel of the same animation, a named sequence item or a direct sprite,
 * each under its own translate, rotate, scale and alpha. draw walks those records recursively,
 * preload walks the same records to load what they reference, and the event and sound methods pass
 * channel tables to Animator. Instances are shared through a static ResourceCache and account
 * their size in MemoryBudget.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.IntStack;
import common.ObjectList;
import engine.detail.Cacheable;
import engine.detail.NodeOverride;
import engine.detail.ResourceCache;
import ext.Vector2;
import extend.Animator;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

public class Animation implements Cacheable 
{
	/**
	 * Shared by every Animation and registered with MemoryBudget once, when the class initializes.
	 */
	private static ResourceCache cache = new ResourceCache(256 * 1024, 512 * 1024);
	static 
	{
		MemoryBudget.register(cache);
	}
	/**
	 * Scratch result reused by every resolveOverride call of this instance, so each call
	 * overwrites what the previous one left.
	 */
	private NodeOverride tmpResult = new NodeOverride();
	private String path;
	private String[] sequenceNames;
	private String[] directNames;
	private Channel[] channels;
	private int lastUsed;
	private int memory;
	/**
	 * Static scratch for evaluateCurve output, shared by all instances.
	 */
	private static Vector2 tmpVector = new Vector2();

	private Animation(String name) 
	{
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(name))))
		{
			// Reserves twice the stream's available bytes before parsing; the parsed size is
			// reserved separately once loading finishes.
			MemoryBudget.tryReserve(dis.available() * 2);
			// Only format version 150 is accepted.
			if (dis.readInt() != 150) 
			{
				throw new RuntimeException("Animation version error " + name);
			}
			sequenceNames = new String[dis.readShort()];
			for (int i = 0; i < sequenceNames.length; i++) 
			{
				sequenceNames[i] = dis.readUTF();
				memory += sequenceNames[i].length() * 2 + 64;
			}
			directNames = new String[dis.readShort()];
			for (int i = 0; i < directNames.length; i++) 
			{
				directNames[i] = dis.readUTF();
				memory += directNames[i].length() * 2 + 64;
			}
			channels = new Channel[dis.readShort()];
			for (int i = 0; i < channels.length; i++) 
			{
				channels[i] = new Channel(dis);
				// Each channel adds a fixed 256 on top of what Channel and Track add while they
				// parse, since as inner classes they write this instance's memory field.
				memory += 64 + 192;
			}
			dis.close();
			path = name;
			MemoryBudget.reserve(memory);
		} 
		catch (Exception e) 
		{
			e.printStackTrace(System.out);
			// Any read or version failure is printed and then surfaces as EngineException code 1,
			// so callers never receive a partially built instance.
			throw new EngineException(1, "Don't load animation " + name);
		}
	}

	/**
	 * Returns the cached instance for name or parses a new one; either way lastUsed is set to the
	 * current frame count, which keeps isExpired false for this frame.
	 */
	public static Animation load(String name) 
	{
		Animation res = (Animation) cache.get(name);
		if (res == null) 
		{
			res = new Animation(name);
			res.lastUsed = EngineBase.getFrameCount();
			cache.put(res);
		} 
		else 
		{
			res.lastUsed = EngineBase.getFrameCount();
		}
		return res;
	}

	public static void clearCache() 
	{
		cache.clear();
	}

	/**
	 * sequenceIndex is a keyframe's media id; the resolved override may name a tag and a meta to
	 * invoke around a nested animation drawn from slot at the given time.
	 */
	private void drawSequenceItem(AdaEGL20 adaEGL20, int sequenceIndex, int frame, int time, ObjectList state) 
	{
		// Sequence names are 1-based here and in preloadTrack, while directNames is indexed from 0.
		NodeOverride.resolveOverride(sequenceNames[sequenceIndex - 1], frame, state, tmpResult);
		if (tmpResult.tag != null) 
		{
			RenderQueue.invoke(adaEGL20, tmpResult.tag, tmpResult.transform);
		}
		if (tmpResult.name != null) 
		{
			Animation.load(tmpResult.name).drawAt(adaEGL20,
					tmpResult.slot, time, 0, 0, state);
		}
		if (tmpResult.meta != null) 
		{
			RenderQueue.invoke(adaEGL20, tmpResult.meta, tmpResult.transform);
		}
	}

	/**
	 * Keyframe records are 13 floats long; this reads only the control mode, media id and frame
	 * index at offsets 1 to 3 and loads what each record would draw, without drawing.
	 */
	private void preloadTrack(AdaEGL20 adaEGL20, float[] data, ObjectList state) 
	{
		for (int i = 0; i < data.length; i += 13) 
		{
			int opcode = (int) data[i + 0 + 1];
			int mediaId = (int) data[i + 1 + 1];
			int frameIndex = (int) data[i + 2 + 1];
			if (opcode >= 0) 
			{
				switch (opcode) 
				{
					case 0: 
						// Mode 0 refers to another channel of this animation, so preload recurses
						// into it, which also preloads that channel's sounds.
						preload(adaEGL20, frameIndex, state);
						break;
					case 1: 
						NodeOverride.resolveOverride(sequenceNames[mediaId - 1], frameIndex, state, tmpResult);
						if (tmpResult.name != null) 
						{
							Animation.load(tmpResult.name).preload(adaEGL20, tmpResult.slot, state);
						}
						break;
					case 2: 
						NodeOverride.resolveOverride(directNames[mediaId],	frameIndex, state, tmpResult);
						if (tmpResult.name != null) 
						{
							SpriteImage.fromCache(tmpResult.name).ensureLoaded(adaEGL20);
						}
						break;
				}
			}
		}
	}

	/**
	 * Cubic with no constant term: the six coefficients at pos are x's t, t² and t³ factors
	 * followed by y's, and the base is added. At t = 0 the result is exactly (baseX, baseY).
	 */
	private void evaluateCurve(float[] curve, int pos, float baseX, float baseY, Vector2 dst, float t) 
	{
		float t2 = t * t;
		float t3 = t2 * t;
		dst.x = curve[pos + 2] * t3 + curve[pos + 1] * t2 + curve[pos + 0] * t + baseX;
		dst.y = curve[pos + 5] * t3 + curve[pos + 4] * t2 + curve[pos + 3] * t + baseY;
	}

	private void drawDirectItem(AdaEGL20 adaEGL20, int directIndex, int frame, ObjectList state) 
	{
		NodeOverride.resolveOverride(directNames[directIndex], frame, state, tmpResult);
		if (tmpResult.tag != null) 
		{
			RenderQueue.invoke(adaEGL20, tmpResult.tag, tmpResult.transform);
		}
		if (tmpResult.name != null) 
		{
			SpriteImage.fromCache(tmpResult.name).drawAt(adaEGL20,
					tmpResult.slot, 0, 0);
		}
		if (tmpResult.meta != null) 
		{
			RenderQueue.invoke(adaEGL20, tmpResult.meta, tmpResult.transform);
		}
	}

	/**
	 * eventIds is read as pairs, and the second element of each pair is a sound id turned into a
	 * wav path for preloading.
	 */
	private void preloadSounds(int channel) 
	{
		short[] sounds = channels[channel].eventIds;
		for (int j = 1; j < sounds.length; j += 2) 
		{
			short id = sounds[j];
			Music.preload(Music.toWavPath(id), false);
		}
	}

	public int getDuration(int channelIdx) 
	{
		return channels[channelIdx].duration;
	}

	public void playSounds(int channel, int time) 
	{
		Channel ch = channels[channel];
		if (ch.eventIds.length < 1) 
		{
			return;
		}
		Animator.playSound(ch.eventIds, time);
	}

	/**
	 * The offset is applied as a pushed translation only when nonzero. While RenderQueue reports
	 * an opaque pass, the channel is queued instead of drawn now.
	 */
	public void drawAt(AdaEGL20 adaEGL20, int channel, int time, float offsetX, float offsetY, ObjectList state) 
	{
		boolean needsTransform = offsetX != 0 || offsetY != 0;
		if (needsTransform) 
		{
			adaEGL20.pushMatrix();
			adaEGL20.translate(offsetX, offsetY, 0);
		}
		if (RenderQueue.isDrawingOpaque()) 
		{
			RenderQueue.enqueueAnimation(adaEGL20, this, channel, time, state);
		} 
		else 
		{
			draw(adaEGL20, channel, time, state);
		}
		if (needsTransform) 
		{
			adaEGL20.popMatrix();
		}
	}

	/**
	 * Draws every track of the channel at time, given in hundredths of a frame, from the last
	 * track to the first. Tracks above the current Quality setting, with no keyframe at the frame,
	 * or with a negative control mode are skipped.
	 */
	public void draw(AdaEGL20 adaEGL20, int channel, int time, ObjectList state) 
	{
		boolean blendApplied = false;
		// Additive blending is switched on only when the channel wants it and it is not already
		// on, so it is switched off at the end only in that case and an outer additive draw stays
		// additive.
		if (!adaEGL20.isAddBlend() && this.channels[channel].additive) 
		{
			blendApplied = true;
		}
		if (blendApplied) 
		{
			adaEGL20.setAddBlend(true);
		}
		// Example: time 250 gives timeInt 2 and rem about 0.5001; the 0.0001 bias keeps rem above
		// zero even on whole frames.
		float timeFloat = time * (1.0F / 100.0F);
		int timeInt = (int) timeFloat;
		float rem = timeFloat - (timeInt - 0.0001F);
		int quality = Settings.getInt("Quality");
		Track[] trs = this.channels[channel].tracks;
		for (int i = trs.length - 1; i >= 0; i--) 
		{
			Track tr = trs[i];
			if (tr.minQuality > quality) 
			{
				continue;
			}
			int maxFrame = tr.frameCount - 1;
			int frame;
			// Looping wraps on frameCount - 1: with frameCount 10 and timeInt 12 the frame is 3.
			// Otherwise the frame holds at the last one.
			if (this.channels[channel].looping && maxFrame > 0) 
			{
				frame = timeInt % maxFrame;
			} 
			else 
			{
				frame = Math.min(timeInt, maxFrame);
			}
			// Index of the keyframe record covering frame, or negative when none does.
			int tmpIdx = Animator.findFrameIndex(tr.keyframes, frame, 13);
			if (tmpIdx < 0) 
			{
				continue;
			}
			int startFrame = (int) tr.keyframes[tmpIdx + 0];
			int controlMode = (int) tr.keyframes[tmpIdx + 1];
			int mediaId = (int) tr.keyframes[tmpIdx + 2];
			int frameIndex = (int) tr.keyframes[tmpIdx + 3];
			if (controlMode < 0) 
			{
				continue;
			}
			float offsetX = tr.keyframes[tmpIdx + 4];
			float offsetY = tr.keyframes[tmpIdx + 5];
			float scaleX = tr.keyframes[tmpIdx + 6];
			float scaleY = tr.keyframes[tmpIdx + 7];
			float rotation = tr.keyframes[tmpIdx + 8];
			float alpha = tr.keyframes[tmpIdx + 9];
			int subFrame = (int) tr.keyframes[tmpIdx + 10];
			int curveIdx = (int) tr.keyframes[tmpIdx + 11];
			int curveTimeIndex = (int) tr.keyframes[tmpIdx + 11 + 1];
			// Frames elapsed since the keyframe started, fractional part included; every motion
			// term below uses it.
			float dt = frame - startFrame + rem;
			if (curveIdx >= 0) 
			{
				float[] c = tr.curve;
				// Each property pair in curve is a velocity and an acceleration, so value += v*dt
				// + a*dt²/2: x offset at 0..1, y offset at 2..3, scale x and y at 4..7, rotation
				// at 8..9, alpha at 10..11. Example: x velocity 2, acceleration 4 and dt 1.5 add 3
				// + 4.5 = 7.5.
				float dt2 = dt * dt * 0.5f;
				if (!tr.fixed || curveTimeIndex < 0) 
				{
					if (c[curveIdx + 0] != 0) 
					{
						offsetX += c[curveIdx + 0] * dt;
					}
					if (c[curveIdx + 1] != 0) 
					{
						offsetX += c[curveIdx + 1] * dt2;
					}
					if (c[curveIdx + 2] != 0) 
					{
						offsetY += c[curveIdx + 2] * dt;
					}
					if (c[curveIdx + 3] != 0) 
					{
						offsetY += c[curveIdx + 3] * dt2;
					}
				} 
				else 
				{
					// Fixed tracks with a curve time index take their offset from the cubic in
					// tangents instead, evaluated at a parameter read from the times table:
					// tangents[curveTimeIndex] is the table start, dt picks the row, and the next
					// row is blended in by rem when it is larger. A negative start evaluates at 0,
					// which leaves the base offset.
					float[] curveData = tr.tangents;
					short[] lookupTable = tr.times;
					float lutIndex = 0;
					int lutStart = (int) curveData[curveTimeIndex + 0];
					if (lutStart >= 0) 
					{
						int pos = lutStart + (int) dt;
						float value = lookupTable[pos];
						if (rem > 0) 
						{
							pos++;
							if (pos < lookupTable.length && lookupTable[pos] > value) 
							{
								value += (lookupTable[pos] - value) * rem;
							}
						}
						// scale the 16-bit table value to the 0..1 curve parameter
						lutIndex = value * 3.051851e-05F;
					}
					evaluateCurve(curveData, curveTimeIndex + 1, offsetX, offsetY, tmpVector, lutIndex);
					offsetX = tmpVector.x;
					offsetY = tmpVector.y;
				}
				if (c[curveIdx + 8 + 0] != 0) 
				{
					rotation += c[curveIdx + 8 + 0] * dt;
				}
				if (c[curveIdx + 8 + 1] != 0) 
				{
					rotation += c[curveIdx + 8 + 1] * dt2;
				}
				if (c[curveIdx + 4 + 0] != 0) 
				{
					scaleX += c[curveIdx + 4 + 0] * dt;
				}
				if (c[curveIdx + 4 + 1] != 0) 
				{
					scaleX += c[curveIdx + 4 + 1] * dt2;
				}
				if (c[curveIdx + 4 + 2] != 0) 
				{
					scaleY += c[curveIdx + 4 + 2] * dt;
				}
				if (c[curveIdx + 4 + 3] != 0) 
				{
					scaleY += c[curveIdx + 4 + 3] * dt2;
				}
				if (c[curveIdx + 10 + 0] != 0) 
				{
					alpha += c[curveIdx + 10 + 0] * dt;
				}
				if (c[curveIdx + 10 + 1] != 0) 
				{
					alpha += c[curveIdx + 10 + 1] * dt2;
				}
			}
			float[] color = adaEGL20.getColor();
			float prevAlpha = color[3];
			// A nearly transparent track or inherited colour skips the track before any matrix
			// push, so nothing needs restoring.
			if (alpha < 0.01f || prevAlpha < 0.01f) 
			{
				continue;
			}
			if (alpha < 1) 
			{
				// Track alpha multiplies the inherited colour alpha, and the previous value is put
				// back after the child draw.
				color[3] *= alpha;
				adaEGL20.setColor(color);
			}
			adaEGL20.pushMatrix();
			if (offsetX != 0 || offsetY != 0) 
			{
				adaEGL20.translate(offsetX, offsetY, 0);
			}
			if (rotation != 0) 
			{
				adaEGL20.rotate(rotation, 0, 0, 1);
			}
			if (scaleX != 1 || scaleY != 1) 
			{
				adaEGL20.scale(scaleX, scaleY, 1);
			}
			// For non-looping channels the child time uses the unclamped frame, so nested content
			// keeps advancing past this track's last frame.
			if (!this.channels[channel].looping || maxFrame <= 0) 
			{
				frame = timeInt;
			}
			// Child time in hundredths: startFrame 2, frame 5, subFrame 1 and rem 0.5 give 450.
			time = (int) ((frame - startFrame + subFrame + rem) * 100.0F);
			// Mode 0 draws another channel of this same animation, mode 1 a sequence item, mode 2
			// a direct sprite item.
			switch (controlMode) 
			{
				case 0: 
					draw(adaEGL20, frameIndex, time, state);
					break;
				case 1: 
					drawSequenceItem(adaEGL20, mediaId, frameIndex, time, state);
					break;
				case 2: 
					drawDirectItem(adaEGL20, mediaId, frameIndex, state);
					break;
			}
			if (alpha < 1) 
			{
				color[3] = prevAlpha;
				adaEGL20.setColor(color);
			}
			adaEGL20.popMatrix();
		}
		if (blendApplied) 
		{
			adaEGL20.setAddBlend(false);
		}
	}

	/**
	 * Channel -1 preloads every channel; tracks above the Quality setting are skipped, matching
	 * draw.
	 */
	public void preload(AdaEGL20 adaEGL20, int channel, ObjectList state) 
	{
		int quality = Settings.getInt("Quality");
		for (int i = 0; i < channels.length; i++) 
		{
			if (channel == i || channel == -1) 
			{
				Track[] trs = channels[i].tracks;
				for (int j = 0; j < trs.length; j++) 
				{
					if (trs[j].minQuality <= quality) 
					{
						preloadTrack(adaEGL20, trs[j].keyframes, state);
					}
				}
				preloadSounds(i);
			}
		}
	}

	public void applyEvents(IntStack dst, int channelIdx, int timeMs) 
	{
		Channel ch = channels[channelIdx];
		short[] lut = ch.valueTimes;
		if (lut.length < 1) 
		{
			return;
		}
		// timeMs is divided by 100 and wrapped by duration, so duration must be nonzero whenever
		// valueTimes is not empty. Example: timeMs 4500 with duration 40 gives frame 5.
		Animator.emitFrameEvents(dst, lut, (int) (timeMs * (1 / 100.0f)) % ch.duration, 5);
	}

	public void applyTrack(IntStack dst, int channelIdx, int timeMs, boolean normalizePercent) 
	{
		Channel ch = channels[channelIdx];
		short[] cues = ch.eventTimes;
		if (cues.length < 1) 
		{
			return;
		}
		int duration = ch.duration;
		// Looping channels wrap the time at duration*100, so duration 40 and timeMs 4500 pass 500;
		// non-looping channels pass the time unchanged.
		Animator.emitEventsAt(dst, cues, ch.looping ? timeMs % (duration * 100) : timeMs, normalizePercent);
	}

	public boolean isLooping(int channelGroup) 
	{
		return channels[channelGroup].looping;
	}

	/**
	 * Called with a name String by cache lookup; matches when that String is path.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		String other = (String) obj;
		return path.equals(other);
	}

	/**
	 * True once the frame counter has moved past the frame of the last load call.
	 */
	@Override
	public boolean isExpired() 
	{
		return lastUsed < EngineBase.getFrameCount();
	}

	@Override
	public int getMemorySize() 
	{
		return memory;
	}

	@Override
	public void release() 
	{
		sequenceNames = null;
		directNames = null;
		channels = null;
		MemoryBudget.release(memory);
		memory = 0;
	}

	/**
	 * One track: keyframe records of 13 floats, motion coefficients, cubic coefficients with their
	 * table starts, a times table, a frame count and a minimum Quality level.
	 */
	private final class Track 
	{
		public float[] keyframes;
		public float[] curve;
		public float[] tangents;
		public short[] times;
		public int frameCount;
		public boolean fixed;
		public int minQuality;

		/**
		 * Fields are read in stream order, which must match the file exactly; the keyframe count
		 * in the stream is in records, not floats.
		 */
		public Track(DataInputStream dis) throws Exception 
		{
			fixed = dis.readBoolean();
			frameCount = dis.readShort();
			keyframes = new float[dis.readShort() * 13];
			memory += keyframes.length * 4;
			for (int i = 0; i < keyframes.length; i++) 
			{
				keyframes[i] = dis.readFloat();
			}
			curve = new float[dis.readShort()];
			memory += curve.length * 4;
			for (int i = 0; i < curve.length; i++) 
			{
				curve[i] = dis.readFloat();
			}
			tangents = new float[dis.readShort()];
			memory += tangents.length * 4;
			for (int i = 0; i < tangents.length; i++) 
			{
				tangents[i] = dis.readFloat();
			}
			times = new short[dis.readShort()];
			memory += times.length * 2;
			for (int i = 0; i < times.length; i++) 
			{
				times[i] = dis.readShort();
			}
			minQuality = dis.readByte();
		}
	}

	/**
	 * Per-channel event tables, tracks and playback flags; in the stream the flags and duration
	 * follow the tracks.
	 */
	private final class Channel 
	{
		public Track[] tracks;
		public short[] eventTimes;
		public short[] eventIds;
		public short[] valueTimes;
		public boolean looping;
		public int duration;
		public boolean additive;

		public Channel(DataInputStream dis) throws Exception 
		{
			eventTimes = new short[dis.readShort()];
			memory += eventTimes.length * 2;
			for (int i = 0; i < eventTimes.length; i++) 
			{
				eventTimes[i] = dis.readShort();
			}
			eventIds = new short[dis.readShort()];
			memory += eventIds.length * 2;
			for (int i = 0; i < eventIds.length; i++) 
			{
				eventIds[i] = dis.readShort();
			}
			valueTimes = new short[dis.readShort()];
			memory += valueTimes.length * 2;
			for (int i = 0; i < valueTimes.length; i++) 
			{
				valueTimes[i] = dis.readShort();
			}
			tracks = new Track[dis.readShort()];
			for (int i = 0; i < tracks.length; i++) 
			{
				tracks[i] = new Track(dis);
			}
			looping = dis.readBoolean();
			duration = dis.readShort();
			additive = dis.readBoolean();
		}
	}
}
