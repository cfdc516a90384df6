/*
 * Loads a binary skeleton resource once per name and keeps it in a shared, size-bounded
 * ResourceCache; load stamps it with the current frame count, so it expires once a later frame
 * starts without another load. updateSequence and blendSequences turn a time in hundredths of a
 * frame into a key time, pose every joint after its parent, and write pose times inverted bind
 * matrices into a MatrixBuffer from the shared ring. renderSequence draws the meshes attached to
 * joints, and the event methods pass sequence data on to Animator. The static quaternions,
 * matrices and arrays are shared by every instance and are overwritten on each call.
 */
package engine.detail;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.IntStack;

import engine.CompositeSprite;
import engine.EngineBase;
import engine.EngineException;
import engine.MemoryBudget;
import engine.RenderContext;

import extend.Animator;

import ext.Matrix;
import ext.Quaternion;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Load and play skeleton animation data.
 */
public class Skeleton implements Cacheable {

	/**
	 * Holds loaded skeletons; eviction only removes expired entries, taken from the least recently
	 * used end.
	 */
	private static ResourceCache cache;
	/**
	 * Scratch storage written by Joint interpolation and read back right after, so a result must
	 * be used before the next interpolate call.
	 */
	private static float[] lerpOutput;
	private static float[] translationStart;
	private static Quaternion tmpRotA, tmpRotB, tmpRotC;
	private static Matrix tmpInverse;
	private static Matrix scratchMatrix;
	static {
		// Eviction stops once the used bytes drop below 4194304, and put throws if more than
		// 8388608 remain in use after eviction.
		cache = new ResourceCache(4194304, 8388608);
		MemoryBudget.register(cache);
		tmpRotA = new Quaternion();
		tmpRotB = new Quaternion();
		tmpRotC = new Quaternion();
		lerpOutput = new float[4];
		translationStart = new float[4];
		scratchMatrix = new Matrix();
		tmpInverse = new Matrix();
	}

	/**
	 * Returns the cached skeleton for the name, or reads and caches a new one; either way it marks
	 * it as used in this frame, which keeps it from being evicted during this frame.
	 */
	public static Skeleton load(String skelName) {
		Skeleton result = (Skeleton) cache.get(skelName);
		if (result == null) {
			result = new Skeleton(skelName);
			result.lastUsedTime = EngineBase.getFrameCount();
			cache.put(result);
		} else {
			result.lastUsedTime = EngineBase.getFrameCount();
		}
		return result;
	}

	public static void clearCache() {
		cache.clear();
	}

	public int getJointCount() {
		return this.joints.length;
	}

	/**
	 * Counts frames, not samples: for startFrame 10 and endFrame 14 this gives 4.
	 */
	public int getSequenceLength(int seqIndex) {
		Sequence seq = this.sequences[seqIndex];
		return seq.endFrame - seq.startFrame;
	}

	private Joint[] joints;
	private Sequence[] sequences;

	private float timeScale;
	private String modelName;

	private String skeletonName;
	private MatrixBuffer matrixBuffer;

	private int lastUsedTime;
	private int memorySize;

	/**
	 * Read skeleton data from the binary resource.
	 */
	private Skeleton(String skelName) {
		try {
			DataInputStream input = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(skelName)));
			// Asks the memory budget for twice the bytes the stream reports as available, before
			// any parsing.
			MemoryBudget.tryReserve(2 * input.available());
			// The stream must start with the int 120; otherwise loading fails and is reported as
			// an EngineException.
			if (input.readInt() != 120) {
				throw new RuntimeException("Skeleton version error " + skelName);
			}
			// load model settings
			boolean hasModel = input.readBoolean();
			this.modelName = hasModel ? input.readUTF() : null;
			// load sequences
			short seqCount = input.readShort();
			this.sequences = new Sequence[seqCount];
            for (int i = 0; i < seqCount; i += 1) {
                this.sequences[i] = new Sequence(input);
            }
			// A flat estimate of 128 bytes per sequence; joints add their own byteSize below.
			this.memorySize += (seqCount * 128);
            // load joints
            short jointCount = input.readShort();
            this.joints = new Joint[jointCount];
            for (int i = 0; i < jointCount; i += 1) {
                // Joint reads joints[parentIndex] while it is being built, so every parent must
                // appear earlier in the stream than its children.
                Joint joint = new Joint(input);
                this.joints[i] = joint;
                memorySize += joint.byteSize;
            }
            // Bind matrices are inverted only after all joints exist, because each child composes
            // its bind matrix from its parent's uninverted one.
            for (int i = 0; i < jointCount; i++) {
                joints[i].bindMatrix.invert();
            }
            // read time interval
            this.timeScale = input.readFloat();
            // close stream
            input.close();
            // assign name
			this.skeletonName = skelName;
			// reserve buffer
			MemoryBudget.reserve(memorySize);
		} catch (Exception error) {
			error.printStackTrace(System.out);
			throw new EngineException(1, "Don't load skeleton " + skelName);
		}
	}

	/**
	 * Multiply all pose matrices with bind pose matrix to give global transform.
	 */
	private void updateJointMatrices() {
		float[] values = this.matrixBuffer.getValues();
		Joint joint;
		// Each joint takes 16 consecutive floats, so joint j starts at 16 * j and a 1024-float
		// buffer has room for 64 joints.
		for (int j = 0, offset = 0; j < joints.length; j++, offset += 16) {
			joint = this.joints[j];
			scratchMatrix.fromMatrix(joint.poseMatrix);
			scratchMatrix.mult(joints[j].bindMatrix);
			scratchMatrix.toFloatArray(values, offset, true);
		}
	}

	/**
	 * Synchronize line-out sounds to current sequence position.
	 */
	public void playSounds(int seqIndex, int time) {
		// Sequences with no sound data are skipped; otherwise the sound ids and the time go to
		// Animator.
		Sequence seq = this.sequences[seqIndex];
		// Lock sound to time in current sequence
		if (seq.soundIds.length < 1) {
			return;
		}
		Animator.playSound(seq.soundIds, time);
	}

	/**
	 * Fill blend matrix buffer with interpolated pose.
	 */
	public void blendSequences(int seqA, int timeA, int seqB, int timeB, float fraction) {
		Sequence seq;
		int startFrame, endFrame, lengthA, lengthB;
		float timeFrameA, timeFractionA, timeFrameB, timeFractionB, timeScaledA, timeScaledB;
		// compute sequence A time
		seq = this.sequences[seqA];
		startFrame = seq.startFrame;
		endFrame = seq.endFrame;
		lengthA = endFrame - startFrame;
		// Time is in hundredths of a frame: timeA 250 gives frame offset 2 with fraction 0.5.
		timeFrameA = 0.01f * timeA;
		timeFractionA = (int) timeFrameA;
		timeFractionA = timeFrameA - timeFractionA;
		timeFrameA = startFrame + (int) timeFrameA;
		if (timeFrameA >= endFrame) { // for static object
			// For startFrame 10, endFrame 14 and timeA 650, a looping sequence wraps to 10 + 6 % 4
			// = 12 and keeps fraction 0.5; a non-looping one stops at frame 14 with fraction 0.
			if (seq.looping && endFrame > startFrame) {
				// loop to start position
				timeFrameA = startFrame + (int) (0.01f * timeA) % lengthA;
			} else {
				// lock to end position
				timeFrameA = endFrame; timeFractionA = 0;
			}
		}
		// A one-frame sequence always samples its start frame.
		if (lengthA == 1) {
			timeFractionA = 0;
			timeFrameA = startFrame;
		}
		// compute sequence B time
		seq = this.sequences[seqB];
		startFrame = seq.startFrame;
		endFrame = seq.endFrame;
		lengthB = endFrame - startFrame;
		timeFrameB = 0.01f * timeB;
		timeFractionB = (int) timeFrameB;
		timeFractionB = timeFrameB - timeFractionB;
		timeFrameB = startFrame + (int) timeFrameB;
		if (timeFrameB >= endFrame) {
			if (seq.looping && endFrame > startFrame) {
				// loop to start position
				timeFrameB = startFrame + (int) (0.01f * timeB) % lengthB;
			} else {
				// lock to end position
				timeFrameB = endFrame; timeFractionB = 0;
			}
		}
		if (lengthB == 1) {
			timeFractionB = 0;
			timeFrameB = startFrame;
		}
		// apply blend in time
		timeScaledA = timeScale * (timeFrameA + timeFractionA);
		timeScaledB = timeScale * (timeFrameB + timeFractionB);
		for (int j = 0; j < this.joints.length; j++) {
			joints[j].blendPoses((int) timeScaledA, (int) timeScaledB, fraction);
		}
		// Update matrices
		this.matrixBuffer = MatrixBuffer.acquire();
		updateJointMatrices();
	}

	/**
	 * Preload every sequence of the skeleton's attached model.
	 */
	public void preloadModel(AdaEGL20 render) {
		// Nothing happens when no model name was stored at load.
		if (this.modelName != null) {
			CompositeSprite model = CompositeSprite.obtain(this.modelName);
			for (int m = 0; m < model.getCount(); m++) {
				model.preload(render, m, null);
			}
		}
	}

	/*
	 * Draw model meshes attached to joints at given sequence time.
	 */
	public void renderSequence(AdaEGL20 render, int seqIndex, int time) {
		Sequence seq = sequences[seqIndex];
		short[] data = seq.meshAttachments;
		// draw body
		for (int i = 0; i < data.length; i += 2) {
			// meshAttachments holds (joint index, mesh index) pairs, so it is read two entries at
			// a time.
			short jointIndex = data[i + 0];
			short meshIndex = data[i + 1];

			/* Mesh not attached to a joint. */
			if (jointIndex < 0) {
				// A negative joint index draws the mesh with the current matrix, without any joint
				// transform.
				RenderContext.pushKey(this.skeletonName, seqIndex, 0);
				CompositeSprite body = CompositeSprite.obtain(this.modelName);
				body.drawState(render, meshIndex, time, null);
				RenderContext.popKey();
				continue;
			}
			Matrix meshMatrix;
			// Each joint-attached mesh changes the view model matrix between this push and the pop
			// at the end of the iteration.
			render.pushMatrix();
			// initialize buffers
			int frameIndex = (int) (0.01f * time) % getSequenceLength(seqIndex);
			Matrix viewModel = render.getViewModelMatrix();
			// copy joint settings (optional pose caching)
			if (PoseCache.tryGetMatrix(skeletonName, seqIndex, frameIndex, jointIndex, scratchMatrix)) {
				// Cached frames hold pose times inverted bind; inverting the stored inverted bind
				// gives back the bind matrix, and multiplying by it recovers the pose matrix.
				tmpInverse.fromMatrix(this.joints[jointIndex].bindMatrix);
				tmpInverse.invert();
				scratchMatrix.mult(tmpInverse);
				meshMatrix = scratchMatrix;
			} else {
				// use computed pose matrix
				meshMatrix = this.joints[jointIndex].poseMatrix;
			}

			// combine view model matrix with joint matrix
			viewModel.mult(meshMatrix);
			// send to OpenGL shader
			render.setViewModelMatrix(viewModel);

			// draw mesh
			RenderContext.pushKey(this.skeletonName, seqIndex, 0);
			CompositeSprite model = CompositeSprite.obtain(this.modelName);
			model.drawState(render, meshIndex, time, null);
			RenderContext.popKey();

			// restore matrix
			render.popMatrix();
		}

		// draw shadow
		data = this.sequences[0].effectIds;
		// The shadow always reads sequence 0's effect data and needs at least 8 entries there; it
		// uses the larger of entries 5 and 7, doubled.
		if (data.length > 0) {
			int shadowIndex = Math.max(data[5], data[7]) * 2;
			Mesh.renderShadow(render, shadowIndex);
		}
	}

	/**
	 * Trigger effects on joint at given sequence from time.
	 */
	public void applyEffects(IntStack resultEvents, int seqIndex, int time) {
		Sequence seq = this.sequences[seqIndex];
		short[] data = seq.effectIds;
		if (data.length < 1) {
			return;
		}
		// The frame wraps within the sequence length before it is passed on, so effects repeat
		// each cycle.
		int length = seq.endFrame - seq.startFrame;
		int frameTime = (int) (0.01f * time) % length;
		Animator.emitFrameEvents(resultEvents, data, frameTime, 7);
	}

	/**
	 * Trigger effects on joint at given sequence from time.
	 */
	public void applyConstraints(IntStack resultEvents, int seqIndex, int time, boolean loopMode) {
		Sequence seq = this.sequences[seqIndex];
		short[] data = seq.jointIds;
		if (data.length < 1) {
			return;
		}
		// Unlike applyEffects, the raw time and loop mode go to Animator without wrapping.
		Animator.emitEventsAt(resultEvents, data, time, loopMode);
	}

	/**
	 * Return setting is skeleton sequence play in looping mode.
	 */
	public boolean isLooping(int seqIndex) {
		Sequence seq = this.sequences[seqIndex];
		return seq.looping;
	}

	/**
	 * Fill matrix buffer with the pose of a sequence at given time.
	 */
	public void updateSequence(int seqIndex, int time) {
		// The pose cache is used only for looping sequences of up to 64 frames, other sequences of
		// up to 32, and only while EngineBase.getLimit() is at least 100.
		boolean looping = isLooping(seqIndex);
		boolean usePoseCache;
		// only short sequences use the pose cache
		if (looping ? getSequenceLength(seqIndex) <= 64 : getSequenceLength(seqIndex) <= 32) {
			usePoseCache = true;
		} else {
			usePoseCache = false;
		}
		if (EngineBase.getLimit() < 100) {
			usePoseCache = false;
		}
		Sequence seq = this.sequences[seqIndex];
		int startFrame = seq.startFrame;
		int endFrame = seq.endFrame;
		int length = endFrame - startFrame;
		// For startFrame 10, endFrame 14 and time 650: frame offset 6, fraction 0.5, frame 16,
		// which is past the end.
		float timeFrame = 0.01f * time;
		int frameIndex = (int) timeFrame;
		float timeFraction = timeFrame - frameIndex;
		int frame = startFrame + frameIndex;
		// The looping case wraps 16 to 10 + 6 % 4 = 12; otherwise frameIndex becomes 3, fraction 0
		// and frame 14, so the cached and stored index stays inside 0..length-1.
		if (frame >= endFrame) {
			if (seq.looping && endFrame > startFrame) {
				// loop to start position
				frameIndex %= length;
				frame = startFrame + frameIndex;
			} else {
				// lock to end position
				frameIndex = length - 1;
				timeFraction = 0;
				frame = endFrame;
			}
		}
		if (length == 1) {
			frame = startFrame;
			timeFraction = 0;
			frameIndex = 0;
		}
		// Called before the cache lookup because both the cache and updateJointMatrices write into
		// this buffer.
		this.matrixBuffer = MatrixBuffer.acquire();
		float[] values = this.matrixBuffer.getValues();
		// If the cache supplies the frame's floats, the joint poses are not recomputed.
		if (usePoseCache && PoseCache.tryGetFloats(skeletonName, seqIndex, frameIndex, values)) {
			return;
		}
		// The key time is truncated to a whole number before sampling, so fractions smaller than
		// one scaled unit are lost.
		float timeScaled = (int) (timeScale * (frame + timeFraction));
		for (int j = 0; j < this.joints.length; j++) {
			joints[j].updatePose(timeScaled);
		}
		updateJointMatrices();
		// The freshly computed floats are stored under the same skeleton, sequence and frame index
		// used for the lookup.
		if (usePoseCache) {
			PoseCache.storeFrame(skeletonName, seqIndex, frameIndex, values);
		}
	}

	public MatrixBuffer getMatrixBuffer() {
		return matrixBuffer;
	}

	@Override
	public boolean equals(Object other) {
		// Compares against a String key; a non-String argument throws ClassCastException.
		String name = (String) other;
		return skeletonName.equals(name);
	}

	@Override
	public boolean isExpired() {
		// The skeleton is expired as soon as the frame count moves past the frame of its last load
		// call.
		return lastUsedTime < EngineBase.getFrameCount();
	}

	@Override
	public int getMemorySize() {
		return memorySize;
	}

	@Override
	public void release() {
		// Drops the animation data and returns the estimated size to the budget; zeroing the size
		// keeps a second release from returning it twice.
		sequences = null;
		joints = null;
		MemoryBudget.release(memorySize);
		memorySize = 0;
	}

	/* Skeleton joint transformation. */
	private class Joint {
		/**
		 * -1 marks a root joint; any other value indexes an earlier entry in joints.
		 */
		public int parentIndex;

		public int byteSize;
		public float[] positionKeys;
		public float[] rotationKeys;
		public Matrix bindMatrix;
		public Matrix poseMatrix;
		public Matrix localMatrix;

		public Joint(DataInputStream input) throws IOException {
			this.bindMatrix = new Matrix();
			this.poseMatrix = new Matrix();
			this.localMatrix = new Matrix();

			// Reads the parent index, then the local translation, then three rotation floats.
			parentIndex = (int) (input.readShort());
			localMatrix.setTranslation(input.readFloat(), input.readFloat(), input.readFloat());
			localMatrix.setRotation(input.readFloat(), input.readFloat(), input.readFloat());

			if (parentIndex != -1) {
				// The child's bind matrix is the parent's bind matrix times this local matrix.
				joints[parentIndex].bindMatrix.mult(this.localMatrix, this.bindMatrix);
			} else {
				bindMatrix.fromMatrix(localMatrix);
			}

			// Each of x, y and z has its own offset and scale, which turn the packed shorts back
			// into positions.
			float[] shortScale = new float[3];
			float[] shortOffset = new float[3];
			for (int i = 0; i < 3; i++) {
				shortOffset[i] = input.readFloat();
				shortScale[i] = input.readFloat();
			}
			// read packed position values
	        int keyCount = input.readShort() * 4;
	        this.positionKeys = new float[keyCount];
	        for (int i = 0, j; i < keyCount;) {
				// Each position key is 4 floats: a time read as an unsigned short (a stored -1
				// becomes 65535), then x, y and z.
				positionKeys[i++] = 0xFFFF & input.readShort();
				for (j = 0; j < 3; i++, j++) {
					positionKeys[i] = shortOffset[j] + shortScale[j] * input.readShort();
				}
			}
			// read packed rotation values
	        int rotationCount = input.readShort() * 5;
	        this.rotationKeys = new float[rotationCount];
	        for (int i = 0, j; i < rotationCount;) {
				// Each rotation key is 5 floats: an unsigned time, then four signed shorts
				// multiplied by a fixed constant.
				rotationKeys[i++] = 0xFFFF & input.readShort();
				for (j = 0; j < 4; i++, j++) {
					rotationKeys[i] = 0.00003051851f * input.readShort();
				}
			}
			// A size estimate in bytes; 10 position keys and 10 rotation keys give 40 * 4 + 50 * 5
			// + 128 = 538.
			this.byteSize = keyCount * 4 + rotationCount * 5 + 128;
		}

		/**
		 * Binary search over the key times at every stride-th float: an exact match returns the
		 * float offset of that key, and a miss returns the negated offset of the first later key.
		 */
		private int findKeyIndex(float[] data, int stride, float time) {
            int imin = 0, imax = (data.length / stride) - 1;
            int imid = 0;
            while (imax >= imin) {
                imid = ((imax - imin) >> 1) + imin;
                float midValue = data[stride * imid];
                if (time == midValue) {
                    return stride * imid;
                } else if (time > midValue) {
                    imin = imid + 1;
                } else {
                    imax = imid - 1;
                }
            }
            // With key times 0, 10 and 20 at stride 4, time 15 ends with imin 2 and returns -8; a
            // time before the first key returns -0, which callers treat as an exact hit on key 0.
            return -stride * imin;
        }

		/**
		 * Interpolate linear vector.
		 */
		private void lerpVector(float[] data, int indexA, int indexB, float time) {
			// Plain linear blend of x, y and z: time 0.25 gives 0.75 of key A plus 0.25 of key B.
			lerpOutput[0] = (1 - time) * data[1 + indexA] + time * data[1 + indexB];
			lerpOutput[1] = (1 - time) * data[2 + indexA] + time * data[2 + indexB];
			lerpOutput[2] = (1 - time) * data[3 + indexA] + time * data[3 + indexB];
		}

		/**
		 * Sample position keys at given time into lerpOutput.
		 */
		private void interpolatePosition(float time) {
			// A single key is the pose at every time.
			int index = positionKeys.length == 4 ? 0 : findKeyIndex(positionKeys, 4, time);
			// A non-negative index means the key is used as is, which covers exact hits,
			// single-key tracks and times before the first key.
			if (index >= 0) {
				lerpOutput[0] = positionKeys[1 + index];
				lerpOutput[1] = positionKeys[2 + index];
				lerpOutput[2] = positionKeys[3 + index];
			} else {
				// Clamping keeps the pair inside the array for times past the last key; for -8
				// above it uses keys 4 and 8, with fraction (15 - 10) / (20 - 10) = 0.5.
				index = Math.min(this.positionKeys.length - 4, -index);
				int prevIndex = index - 4;
				float fraction = (time - positionKeys[prevIndex]) / (positionKeys[index] - positionKeys[prevIndex]);
				lerpVector(this.positionKeys, prevIndex, index, fraction);
			}
		}

		/*
		 * Interpolate rotation quaternion.
		 */
		private void lerpRotation(float[] data, int indexA, int indexB, float time) {
			tmpRotA.set(data[indexA + 1], data[indexA + 2], data[indexA + 3], data[indexA + 4]);
			tmpRotC.set(data[indexB + 1], data[indexB + 2], data[indexB + 3], data[indexB + 4]);
			tmpRotA.nlerp(tmpRotC, time);
		}

		/**
		 * Sample rotation keys at given time into tmpRotA.
		 */
		private void interpolateRotation(float time) {
			// Same lookup as for positions, using 5-float keys; a single key gives index 0.
			int index = rotationKeys.length == 5 ? 0 : findKeyIndex(this.rotationKeys, 5, time);
			if (index >= 0) {
				tmpRotA.set(this.rotationKeys[1 + index], rotationKeys[2 + index], rotationKeys[3 + index], rotationKeys[4 + index]);
			} else {
				index = Math.min(this.rotationKeys.length - 5, -index);
				int prevIndex = index - 5;
				float fraction = (time - rotationKeys[prevIndex]) / (rotationKeys[index] - rotationKeys[prevIndex]);
				lerpRotation(this.rotationKeys, prevIndex, index, fraction);
			}
		}

		/**
		 * Compute joint pose matrix at given time.
		 */
		public void updatePose(float time) {
			// The pose starts from identity, so a joint without keys gets just its local matrix,
			// combined with its parent's pose.
			poseMatrix.loadIdentity();
			if (positionKeys.length > 0) {
				interpolatePosition(time);
				poseMatrix.setTranslation(lerpOutput[0], lerpOutput[1], lerpOutput[2]);
			}
			if (rotationKeys.length > 0) {
				interpolateRotation(time);
				poseMatrix.setRotation(tmpRotA);
			}
			// apply parent transformation
			localMatrix.mult(poseMatrix, poseMatrix);
			// The parent's pose must already be updated in this pass; the ascending loops in
			// Skeleton ensure this, because parents come first.
			if (parentIndex != -1) {
				joints[parentIndex].poseMatrix.mult(poseMatrix, poseMatrix);
			}
		}

		/**
		 * Compute joint pose matrix blended between two times.
		 */
		public void blendPoses(float timeA, float timeB, float fraction) {
			// The translation takes fraction of the pose at timeA and 1 - fraction of the pose at
			// timeB, so fraction 0 gives the pose at timeB.
			float oneMinusFraction = 1 - fraction; poseMatrix.loadIdentity();
			// linear interpolate transform
			if (this.positionKeys.length > 0) {
				interpolatePosition(timeA);
				translationStart[0] = lerpOutput[0];
				translationStart[1] = lerpOutput[1];
				translationStart[2] = lerpOutput[2];
				// translationStart keeps the timeA sample, because this second call overwrites
				// lerpOutput.
				interpolatePosition(timeB);
				// linear interpolate default and target
				lerpOutput[0] = oneMinusFraction * lerpOutput[0] + fraction * translationStart[0];
				lerpOutput[1] = oneMinusFraction * lerpOutput[1] + fraction * translationStart[1];
				lerpOutput[2] = oneMinusFraction * lerpOutput[2] + fraction * translationStart[2];
				poseMatrix.setTranslation(lerpOutput[0], lerpOutput[1], lerpOutput[2]);
			}
			if (this.rotationKeys.length > 0) {
				interpolateRotation(timeA);
				// tmpRotA's value at timeA is saved to tmpRotB, because the next interpolation
				// overwrites tmpRotA.
				tmpRotB.set(tmpRotA);
				interpolateRotation(timeB);
				tmpRotA.nlerp(tmpRotB, fraction);
				poseMatrix.setRotation(tmpRotA);
			}
			// apply parent transformation
			localMatrix.mult(poseMatrix, poseMatrix);
			if (parentIndex != -1) {
				joints[parentIndex].poseMatrix.mult(poseMatrix, poseMatrix);
			}
		}
	}

	/* Joint animation sequence with event series. */
	private final class Sequence {
		/**
		 * startFrame and endFrame are read as signed shorts; their difference is the length that
		 * is used for wrapping and for the cache thresholds.
		 */
		public int startFrame;
		public int endFrame;
		public boolean looping;
		public short[] jointIds;
		public short[] soundIds;
		public short[] effectIds;
		public short[] meshAttachments;

		/**
		 * Reads four arrays, each preceded by its short count (joint events, sounds, effects, mesh
		 * pairs), then the start frame, the end frame and the looping flag.
		 */
		public Sequence(DataInputStream input) throws Exception {
			short keysCount;

			keysCount = input.readShort(); jointIds = new short[keysCount];
			for (int i = 0; i < keysCount; i++) {
				jointIds[i] = input.readShort();
			}
			// read sounds
			keysCount = input.readShort();
			soundIds = new short[keysCount];
			for (int i = 0; i < keysCount; i++) {
				soundIds[i] = input.readShort();
			}
			// read events effect
			keysCount = input.readShort();
			effectIds = new short[keysCount];
			for (int i = 0; i < keysCount; i++) {
				effectIds[i] = input.readShort();
			}
			// read joint and mesh pairs
			keysCount = input.readShort();
			meshAttachments = new short[keysCount];
			for (int i = 0; i < keysCount; i++) {
				meshAttachments[i] = input.readShort();
			}

			this.startFrame = input.readShort();
			this.endFrame = input.readShort();
			this.looping = input.readBoolean();
		}
	}

}
