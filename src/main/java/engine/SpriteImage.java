/*
 * Loads a sprite-sheet resource into quad rectangles, frame records and per-frame draw entries.
 * Pixel data stays in the resource until the first draw or load request, which ungzips it, uploads
 * one or two GL textures and builds vertex and texture-coordinate buffers. fromCache shares one
 * instance per resource name through BufferPool, and release queues the GL ids so deleteQueued can
 * free them later with an AdaEGL20 at hand. Drawing goes from drawAt to drawFrames, which applies
 * each entry's transform and recurses into nested frames, and ends in drawQuad. Static helpers lay
 * out nine-slice panels, stretched frames, numbers and text by alignment code.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;
import android.opengl.ETC1;
import android.opengl.GLES20;
import common.BufferUtils;
import common.ObjectList;
import engine.detail.BufferPool;
import engine.detail.Cacheable;
import engine.detail.DrawParams;
import engine.detail.Renderer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public class SpriteImage implements Cacheable {

	/**
	 * Scratch buffer shared across all instances for building vertex and
	 * texture-coordinate data before uploading to VBOs.
	 */
	static private ByteBuffer vertexScratch = BufferUtils.allocate(8192);
	/**
	 * Each quad writes 8 floats, 32 bytes, into each scratch buffer, so 8192 bytes hold 256 quads.
	 */
	static private ByteBuffer texCoordScratch = BufferUtils.allocate(8192);
	/**
	 * Holds int[][] pairs of {buffer ids, texture ids} pushed by release and drained by
	 * deleteQueued.
	 */
	static private ObjectList deleteQueue = new ObjectList();
	/**
	 * Shared out-array for glGen and glDelete calls. Only index 0 is used.
	 */
	static private int[] tempIds = new int[2];
	// Sequential short indices shared by every sprite's quads
	static private ByteBuffer indexBuffer = BufferUtils.allocate(2048);
	/**
	 * Zero means not uploaded. drawQuad uploads it on first use, and deleteBuffers resets it so
	 * the next draw uploads it again.
	 */
	static public int sharedIndexBufferId;

	/**
	 * Four shorts per quad: left, top, width and height in source pixels.
	 */
	private short[] quads;
	/**
	 * Six shorts per frame: [0] start offset into frameData, [3] width, [4] height, [5] entry
	 * count. Slots 1 and 2 are not read here.
	 */
	private short[] frames;
	/**
	 * Seven floats per entry: quad index (negative for a nested frame), offset x, offset y, scale
	 * x, scale y, rotation, alpha.
	 */
	private float[] frameData;
	private boolean compressed;
	private boolean mipmapped;
	/**
	 * Formats 1 and 3 are uploaded as RGB, the others as RGBA. Compressed formats 0 and 2 also get
	 * a second texture, and formats 0 and 1 clamp to the edge.
	 */
	private int pixelFormat;
	private int width;
	private int height;
	/**
	 * Zero in any of these four ids means the GL object has not been created yet.
	 */
	private int textureId;
	private int alphaTextureId;
	private int vertexBufferId;
	private int texCoordBufferId;
	private String resourceName;
	/**
	 * Bytes left after the header; loadPixels skips to this tail to find the pixel block.
	 */
	private int tailLength;
	/**
	 * Estimated GPU bytes reported through getMemorySize, separate from pendingMemory, which
	 * counts only the Java arrays.
	 */
	private int memorySize;
	private int pendingMemory;
	/**
	 * Frame count at the last fromCache call, compared in isExpired.
	 */
	private int lastUsedTime;

	// Static one-time setup

	static {
		// 1024 indices fill 2048 bytes and cover 256 quads of 4 vertices each.
		for (int i = 0; i < 1024; i++) {
			indexBuffer.putShort((short) i);
		}
		// flip sets the limit to 2048, which uploadBuffer uses as the byte size.
		indexBuffer.flip();
		SpriteImage.sharedIndexBufferId = 0;
	}

	private SpriteImage(String resourceName) {
		this.pixelFormat = (textureId = (alphaTextureId = 0));
		try {
			DataInputStream dataReader = new DataInputStream(
					new BufferedInputStream(AdaResource.getResourceContent(resourceName)));
			BufferPool.ensureCapacity(4096);
			int fileVersion = dataReader.readInt();
			// Only version 110 is accepted; any other value fails the load.
			if (fileVersion != 110) {
				throw new RuntimeException("Image version error " + resourceName);
			}
			dataReader.skipBytes(17);
			pixelFormat = dataReader.readShort();
			compressed = dataReader.readBoolean();
			mipmapped = dataReader.readBoolean();
			short quadCount = dataReader.readShort();
			short frameCount = dataReader.readShort();
			short frameDataCount = dataReader.readShort();
			int quadArrayLength = quadCount * 4;
			int frameArrayLength = frameCount * 6;
			int frameDataLength = frameDataCount * 7;
			// For 10 quads, 2 frames and 5 entries this adds 40*2 + 12*2 + 35*4 = 244 bytes.
			pendingMemory += quadArrayLength * 2 + frameArrayLength * 2 + frameDataLength * 4;
			quads = new short[quadArrayLength];
			for (int i = 0; i < quadCount; ++i) {
				int elementIndex = i * 4;
				quads[elementIndex + 0] = dataReader.readShort();
				quads[elementIndex + 1] = dataReader.readShort();
				quads[elementIndex + 2] = dataReader.readShort();
				quads[elementIndex + 3] = dataReader.readShort();
			}
			frames = new short[frameArrayLength];
			for (int i = 0; i < frameCount; ++i) {
				int elementIndex = i * 6;
				frames[elementIndex + 0] = dataReader.readShort();
				frames[elementIndex + 1] = dataReader.readShort();
				frames[elementIndex + 2] = dataReader.readShort();
				frames[elementIndex + 3] = dataReader.readShort();
				frames[elementIndex + 4] = dataReader.readShort();
				frames[elementIndex + 5] = dataReader.readShort();
			}
			frameData = new float[frameDataLength];
			for (int i = 0; i < frameDataCount; ++i) {
				int elementIndex = i * 7;
				frameData[elementIndex + 0] = dataReader.readFloat();
				frameData[elementIndex + 1] = dataReader.readFloat();
				frameData[elementIndex + 2] = dataReader.readFloat();
				frameData[elementIndex + 3] = dataReader.readFloat();
				frameData[elementIndex + 4] = dataReader.readFloat();
				frameData[elementIndex + 5] = dataReader.readFloat();
				frameData[elementIndex + 6] = dataReader.readFloat();
			}
			int vertexCount = quads.length / 4;
			int floatsPerVertex = 12;
			// Counts 12 floats, 48 bytes, per quad toward the estimate.
			memorySize += vertexCount * floatsPerVertex * 4;
			width = dataReader.readInt();
			height = dataReader.readInt();
			int imageByteCount;
			if (compressed) {
				// ETC1 takes half a byte per pixel. Formats 1 and 3 need one texture, formats 0
				// and 2 two, so a 64x64 format-0 image counts 4096 bytes and format 1 counts 2048.
				int compressionRatio = (pixelFormat == 1 || pixelFormat == 3) ? 2 : 1;
				imageByteCount = width * height / compressionRatio;
			} else {
				// A 64x64 RGBA image counts 16384 bytes; with mipmaps it becomes 16384*135/100 =
				// 22118.
				int bytesPerPixel = (pixelFormat == 1 || pixelFormat == 3) ? 3 : 4;
				imageByteCount = width * height * bytesPerPixel;
			}
			if (mipmapped) {
				// Mipmap chain adds roughly 35%
				imageByteCount = imageByteCount * 135 / 100;
			}
			memorySize += imageByteCount;
			// loadPixels later computes available() - tailLength on a fresh stream, so this only
			// works if available() reports the full remaining length.
			tailLength = dataReader.available();
			dataReader.close();
			this.resourceName = resourceName;
			// Only the array bytes are reported to MemoryBudget, and release removes the same amount.
			MemoryBudget.reserve(pendingMemory);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new RuntimeException("Don't load image " + resourceName, e);
		}
	}

	// Shift along x that anchors an extent according to the alignment code
	public static float horizontalOffset(int align, float extent) {
		// Codes 1, 8 and 5 centre and 2, 3 and 4 right-align. An extent of 34 with code 1 shifts
		// by -17, and any other code leaves x unchanged.
		if (align == 1 || align == 8 || align == 5) {
			return -extent / 2.0f;
		}
		if (align == 2 || align == 3 || align == 4) {
			return -extent;
		}
		return 0.0f;
	}

	public static int uploadBuffer(AdaEGL20 egl, int target, ByteBuffer buffer) {
		// The id lives in the shared tempIds, so it must be read before the next glGen call.
		egl.glGenBuffers(1, SpriteImage.tempIds, 0);
		egl.glBindBuffer(target, SpriteImage.tempIds[0]);
		// buffer.limit() is the byte count, so the buffer must be flipped first. The new buffer is
		// still bound to target on return.
		egl.glBufferData(target, buffer.limit(), buffer, GLES20.GL_STATIC_DRAW);
		return SpriteImage.tempIds[0];
	}

	public static SpriteImage fromCache(String resourceName) {
		// BufferPool.find is given the name String, which equals on this class compares with
		// resourceName.
		SpriteImage cached = (SpriteImage) BufferPool.find(resourceName);
		if (cached == null) {
			// The constructor reads only the header and arrays; textures and buffers wait until
			// the first draw.
			cached = new SpriteImage(resourceName);
			cached.lastUsedTime = EngineBase.getFrameCount();
			BufferPool.add(cached);
		} else {
			// lastUsedTime is stamped on both paths so isExpired stays false for the rest of this
			// frame.
			cached.lastUsedTime = EngineBase.getFrameCount();
		}
		return cached;
	}

	public static void reserveCache() {
		BufferPool.reserve(indexBuffer.capacity());
	}

	public static void deleteBuffers(AdaEGL20 egl) {
		// Deleting the shared index buffer and zeroing its id makes the next drawQuad upload it
		// again; queued per-image ids are drained afterwards.
		if (sharedIndexBufferId != 0) {
			tempIds[0] = sharedIndexBufferId;
			egl.glDeleteBuffers(1, tempIds, 0);
			sharedIndexBufferId = 0;
		}
		deleteQueued(egl);
	}

	public static void drawNineSlice(AdaEGL20 egl, SpriteImage image, float x, float y, float width, float height,
			int align) {
		// Frames 0-8 form a 3x3 grid in row order: corners 0, 2, 6 and 8 at native size, edges 1,
		// 3, 5 and 7 stretched along one axis, and centre 4 stretched both ways. The right column
		// reuses frame 0's width.
		int topLeftWidth = image.getFrameWidth(0);
		int topLeftHeight = image.getFrameHeight(0);
		int topEdgeWidth = image.getFrameWidth(1);
		int topEdgeHeight = image.getFrameHeight(3);
		int centerWidth = image.getFrameWidth(4);
		int centerHeight = image.getFrameHeight(4);
		int bottomEdgeHeight = image.getFrameHeight(6);
		x += horizontalOffset(align, width);
		// The overlay pass adds the vertical offset and other passes subtract it.
		if (RenderQueue.isDrawingOverlay()) {
			y += verticalOffset(align, height);
		} else {
			y -= verticalOffset(align, height);
		}
		// Corner pairs are skipped when their measuring frame has zero size.
		if (topLeftWidth > 0 && topLeftHeight > 0) {
			image.drawAt(egl, 0, x, y);
			image.drawAt(egl, 2, x + width - topLeftWidth, y);
		}
		if (topLeftWidth > 0 && bottomEdgeHeight > 0) {
			image.drawAt(egl, 6, x, y + height - bottomEdgeHeight);
			image.drawAt(egl, 8, x + width - topLeftWidth, y + height - bottomEdgeHeight);
		}
		if (topLeftHeight > 0 && topEdgeWidth > 0) {
			egl.pushMatrix();
			egl.translate(topLeftWidth + x, y, 0.0f);
			// Width 100, corner width 10 and edge width 20 give a horizontal scale of (100 - 20) /
			// 20 = 4.
			egl.scale((width - topLeftWidth * 2) / topEdgeWidth, 1.0f, 1.0f);
			image.drawFrames(egl, 1);
			// The y scale is 1 here, so this translation reaches the bottom row unscaled.
			egl.translate(0.0f, height - bottomEdgeHeight, 0.0f);
			image.drawFrames(egl, 7);
			egl.popMatrix();
		}
		if (topLeftWidth > 0 && topEdgeHeight > 0) {
			egl.pushMatrix();
			egl.translate(x, y + topLeftHeight, 0.0f);
			egl.scale(1.0f, (height - topLeftHeight - bottomEdgeHeight) / topEdgeHeight, 1.0f);
			image.drawFrames(egl, 3);
			// The x scale is 1 here, so the shift to the right column is not stretched.
			egl.translate(width - topLeftWidth, 0.0f, 0.0f);
			image.drawFrames(egl, 5);
			egl.popMatrix();
		}
		if (centerWidth > 0 && centerHeight > 0) {
			egl.pushMatrix();
			egl.translate(x + topLeftWidth, y + topLeftHeight, 0.0f);
			egl.scale((width - topLeftWidth * 2) / centerWidth,
					(height - topLeftHeight - bottomEdgeHeight) / centerHeight, 1.0f);
			image.drawFrames(egl, 4);
			egl.popMatrix();
		}
	}

	public static void drawStretchedFrame(AdaEGL20 egl, SpriteImage image, int frameIndex, float x, float y,
			float width, float height, int align) {
		int frameWidth = image.getFrameWidth(frameIndex);
		int frameHeight = image.getFrameHeight(frameIndex);
		// A width or height below 1 means the frame's own size. A 32x16 frame drawn at width 64
		// and height 0 scales by (2, 1).
		if (width < 1.0f) {
			width = frameWidth;
		}
		if (height < 1.0f) {
			height = frameHeight;
		}
		x += horizontalOffset(align, width);
		if (RenderQueue.isDrawingOverlay()) {
			y += verticalOffset(align, height);
		} else {
			y -= verticalOffset(align, height);
		}
		egl.pushMatrix();
		egl.translate(x, y, 0.0f);
		egl.scale(width / frameWidth, height / frameHeight, 1.0f);
		image.drawFrames(egl, frameIndex);
		egl.popMatrix();
	}

	// Shift along y that anchors an extent according to the alignment code
	public static float verticalOffset(int align, float extent) {
		// Codes 7, 8 and 3 centre vertically and 6, 5 and 4 anchor at the far edge, so code 8
		// centres on both axes and code 4 anchors at the far corner.
		if (align == 7 || align == 8 || align == 3) {
			return -extent / 2.0f;
		}
		if (align == 6 || align == 5 || align == 4) {
			return -extent;
		}
		return 0.0f;
	}

	public static void deleteQueued(AdaEGL20 egl) {
		// GL ignores zero ids in glDelete calls, so pairs from images never uploaded still delete
		// cleanly.
		for (int i = 0; i < deleteQueue.size(); ++i) {
			int[][] bufferPair = (int[][]) deleteQueue.get(i);
			egl.glDeleteBuffers(bufferPair[0].length, bufferPair[0], 0);
			egl.glDeleteTextures(bufferPair[1].length, bufferPair[1], 0);
		}
		// Clearing after the loop stops the same ids from being deleted twice.
		deleteQueue.clear();
	}

	// Private upload/load/draw helpers

	private int uploadCompressedTexture(AdaEGL20 egl) {
		// Formats 0 and 1 clamp to the edge. Others repeat.
		int wrapMode = GLES20.GL_REPEAT;
		if (pixelFormat == 1 || pixelFormat == 0) {
			wrapMode = GLES20.GL_CLAMP_TO_EDGE;
		}
		egl.glGenTextures(1, SpriteImage.tempIds, 0);
		int previousTexture = egl.bindTexture(GLES20.GL_TEXTURE_2D, SpriteImage.tempIds[0]);
		if (!mipmapped) {
			egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapMode);
			egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapMode);
			int imageSize = width * height / 2;
			// Position is advanced by hand so a following upload (the alpha texture) reads the
			// next block. ETC1 takes half a byte per pixel, so 64x64 is 2048 bytes.
			int endPosition = BufferPool.pixelBuffer.position() + imageSize;
			egl.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, ETC1.ETC1_RGB8_OES, width, height, 0, imageSize, BufferPool.pixelBuffer);
			BufferPool.pixelBuffer.position(endPosition);
		} else {
			egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
			egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapMode);
			egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapMode);
			int mipWidth = width;
			int level = 0;
			int position = BufferPool.pixelBuffer.position();
			while (mipWidth > 0) {
				// ETC1 stores 4x4 blocks of 8 bytes, so a 2x2 or 1x1 level still takes 8 bytes. A
				// 64-wide chain uploads 2048, 512, 128, 32, 8, 8 and 8 bytes over 7 levels.
				int effectiveWidth = Math.max(mipWidth, 4);
				int mipSize = effectiveWidth * effectiveWidth / 2;
				BufferPool.pixelBuffer.position(position);
				// Each level is uploaded as a square of mipWidth; height is not used on this path.
				egl.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, level, ETC1.ETC1_RGB8_OES, mipWidth, mipWidth, 0, mipSize, BufferPool.pixelBuffer);
				++level;
				mipWidth /= 2;
				position += mipSize;
			}
			// Leaving the position at the end of the chain lets a second call read the alpha
			// texture's data next.
			BufferPool.pixelBuffer.position(position);
		}
		// The previous binding is restored so the caller's texture state is unchanged.
		egl.bindTexture(GLES20.GL_TEXTURE_2D, previousTexture);
		return SpriteImage.tempIds[0];
	}

	private boolean loadPixels() {
		// Four bytes per pixel is an upper bound for every format; the loop stops at that count or
		// at the end of the gzip stream, whichever comes first.
		int pixelCount = width * height * 4;
		BufferPool.pixelBuffer.clear();
		BufferPool.ensureCapacity(pixelCount);
		byte[] tmp = new byte[16384];
		try {
			DataInputStream dataReader = new DataInputStream(AdaResource.getResourceContent(resourceName));
			// Skips the header and arrays to the tail. The 4-byte int after it is read and
			// discarded before the gzip data starts.
			dataReader.skipBytes(dataReader.available() - tailLength);
			dataReader.readInt();
			GZIPInputStream gis = new GZIPInputStream(dataReader);
			int readLen = Math.min(tmp.length, pixelCount);
			while (true) {
				int total = gis.read(tmp, 0, readLen);
				if (total <= 0) {
					break;
				}
				BufferPool.pixelBuffer.put(tmp, 0, total);
				pixelCount -= total;
				readLen = Math.min(tmp.length, pixelCount);
				if (pixelCount < 1) {
					break;
				}
			}
			gis.close();
			// flip leaves position 0 and limit at the bytes read, which the upload calls then
			// consume.
			BufferPool.pixelBuffer.flip();
			return true;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new RuntimeException("Don't load image " + resourceName, e);
		}
	}

	private int uploadRawTexture(AdaEGL20 egl) {
		int textureWrap = GLES20.GL_REPEAT;
		if (pixelFormat == 1 || pixelFormat == 0) {
			textureWrap = GLES20.GL_CLAMP_TO_EDGE;
		}
		int colorComponents = GLES20.GL_RGBA;
		// Formats 1 and 3 carry no alpha channel, so 3 bytes per pixel are read.
		if (pixelFormat == 1 || pixelFormat == 3) {
			colorComponents = GLES20.GL_RGB;
		}
		egl.glGenTextures(1, SpriteImage.tempIds, 0);
		int previousTexture = egl.bindTexture(GLES20.GL_TEXTURE_2D, SpriteImage.tempIds[0]);
		egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, textureWrap);
		egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, textureWrap);
		egl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, colorComponents, width, height, 0, colorComponents, GLES20.GL_UNSIGNED_BYTE, BufferPool.pixelBuffer);
		egl.bindTexture(GLES20.GL_TEXTURE_2D, previousTexture);
		return SpriteImage.tempIds[0];
	}

	private void createTextures(AdaEGL20 egl) {
		loadPixels();
		if (compressed) {
			textureId = uploadCompressedTexture(egl);
			// Formats 0 and 2 read a second ETC1 block straight after the first, because
			// uploadCompressedTexture advances the buffer position.
			if (pixelFormat == 0 || pixelFormat == 2) {
				alphaTextureId = uploadCompressedTexture(egl);
			}
		} else {
			textureId = uploadRawTexture(egl);
		}
	}

	private void buildGeometry(AdaEGL20 egl) {
		vertexScratch.clear();
		texCoordScratch.clear();
		int i = 0;
		while (i < quads.length) {
			float left = quads[i + 0];
			float top = quads[i + 1];
			float width = quads[i + 2];
			float height = quads[i + 3];
			// Corners are emitted at (0,0), (0,h), (w,h), (w,0) in pixel units. Placement comes
			// from the matrix, not from the quad's source position.
			vertexScratch.putFloat(0.0f);
			vertexScratch.putFloat(0.0f);
			vertexScratch.putFloat(0.0f);
			vertexScratch.putFloat(height);
			vertexScratch.putFloat(width);
			vertexScratch.putFloat(height);
			vertexScratch.putFloat(width);
			vertexScratch.putFloat(0.0f);
			// Texture coordinates follow the same corner order. With left 16, width 32 and image
			// width 128, u runs from 0.125 to 0.375.
			float u1 = left / this.width;
			float v1 = top / this.height;
			float u2 = (left + width) / this.width;
			float v2 = (top + height) / this.height;
			texCoordScratch.putFloat(u1);
			texCoordScratch.putFloat(v1);
			texCoordScratch.putFloat(u1);
			texCoordScratch.putFloat(v2);
			texCoordScratch.putFloat(u2);
			texCoordScratch.putFloat(v2);
			texCoordScratch.putFloat(u2);
			texCoordScratch.putFloat(v1);
			i += 4;
		}
		vertexScratch.flip();
		texCoordScratch.flip();
		vertexBufferId = uploadBuffer(egl, GLES20.GL_ARRAY_BUFFER, vertexScratch);
		texCoordBufferId = uploadBuffer(egl, GLES20.GL_ARRAY_BUFFER, texCoordScratch);
	}

	// Public draw / query API

	public int getSourceX(int quadIndex) {
		// quadIndex is not range-checked beyond the array access.
		return quads[quadIndex * 4 + 0];
	}

	public void drawFrames(AdaEGL20 egl, int frameIndex) {
		if (frames == null) {
			return;
		}
		// A frame index past the table draws nothing.
		if (frameIndex * 6 >= frames.length) {
			return;
		}
		int frameStart = frames[frameIndex * 6 + 0];
		// Entry count times 7: a frame starting at 14 with 2 entries covers floats 14 to 27.
		int frameEnd = frameStart + frames[frameIndex * 6 + 5] * 7;
		for (int i = frameStart; i < frameEnd; i += 7) {
			int quadIndex = (int) frameData[i + 0];
			int offsetX = (int) frameData[i + 1];
			int offsetY = (int) frameData[i + 2];
			float scaleX = frameData[i + 3];
			float scaleY = frameData[i + 4];
			float rotation = frameData[i + 5];
			float alpha = frameData[i + 6];
			// The colour array is changed in place and restored after the entry, so nested frames
			// multiply their alpha into the parent's.
			float[] color = egl.getColor();
			float tempAlpha = color[3];
			// An entry is skipped when its alpha or the current alpha is below 0.01.
			if (alpha < 0.01f || tempAlpha < 0.01f) {
				continue;
			}
			if (alpha < 1.0f) {
				color[3] *= alpha;
				egl.setColor(color);
			}
			// Each entry is translated, then rotated about z, then scaled inside its own matrix
			// push.
			egl.pushMatrix();
			if (offsetX != 0 || offsetY != 0) {
				egl.translate(offsetX, offsetY, 0.0f);
			}
			if (rotation != 0.0f) {
				egl.rotate(rotation, 0.0f, 0.0f, 1.0f);
			}
			if (scaleX != 1.0f || scaleY != 1.0f) {
				egl.scale(scaleX, scaleY, 1.0f);
			}
			// Negative entries reference another frame (index encoded as -index - 1)
			if (quadIndex < 0) {
				// -1 draws frame 0 and -3 draws frame 2.
				drawFrames(egl, -quadIndex - 1);
			} else {
				drawQuad(egl, quadIndex);
			}
			if (alpha < 1.0f) {
				color[3] = tempAlpha;
				egl.setColor(color);
			}
			egl.popMatrix();
		}
	}

	public void drawAt(AdaEGL20 egl, int frameIndex, float offsetX, float offsetY) {
		boolean needsTranslation = offsetX != 0.0f || offsetY != 0.0f;
		if (needsTranslation) {
			egl.pushMatrix();
			egl.translate(offsetX, offsetY, 0.0f);
		}
		// In the opaque pass the frame is handed to RenderQueue instead of being drawn here.
		if (RenderQueue.isDrawingOpaque()) {
			RenderQueue.enqueueLayerCommand(egl, this, frameIndex);
		} else {
			drawFrames(egl, frameIndex);
		}
		if (needsTranslation) {
			egl.popMatrix();
		}
	}

	public void drawNumber(AdaEGL20 egl, int value, int showSign, int spacing, float x, float y, int align) {
		// digits[0] holds the digit count and the digit characters start at index 2.
		char[] digits = BufferUtils.toDigits(value);
		int digitCount = digits[0];
		int digitSpacing = getFrameWidth(0) + spacing;
		// The extent spans all digits plus the sign's slot when one is drawn, without the trailing
		// spacing. 123 with frame width 10 and spacing 2 gives 3*12-2 = 34.
		x += horizontalOffset(align, ((showSign == 1 ? 1 : 0) + digitCount) * digitSpacing - spacing);
		if (RenderQueue.isDrawingOverlay()) {
			y += verticalOffset(align, getFrameHeight(0));
		} else {
			y -= verticalOffset(align, getFrameHeight(0));
		}
		if (showSign == 1) {
			// Negative values draw frame 10 in the sign slot and others draw frame 11; digits 0-9
			// map to frames 0-9.
			drawAt(egl, (value < 0) ? 10 : 11, x, y);
			x += digitSpacing;
		}
		for (int i = 0; i < digitCount; ++i) {
			drawAt(egl, digits[i + 2] - '0', x, y);
			x += digitSpacing;
		}
	}

	public void drawText(AdaEGL20 egl, String text, int spacing, float x, float y, int align) {
		if (text == null) {
			return;
		}
		// Frame indices above this have no frame and are skipped.
		int maxFrame = frames.length / 6 - 1;
		int textLength = text.length();
		int digitSpacing = getFrameWidth(0) + spacing;
		// The extent counts every character, including those skipped below, so alignment is based
		// on the full string length.
		x += horizontalOffset(align, textLength * digitSpacing - spacing);
		if (RenderQueue.isDrawingOverlay()) {
			y += verticalOffset(align, getFrameHeight(0));
		} else {
			y -= verticalOffset(align, getFrameHeight(0));
		}
		for (int i = 0; i < textLength; ++i) {
			// '0'-'9' map to 0-9 and ':' and ';' to 10 and 11. Codes above 11 lose 37, so 'a'
			// becomes 12; uppercase and space come out negative.
			int charCode = text.charAt(i) - '0';
			if (charCode > 11) {
				charCode -= 37;
			}
			// Skipped characters do not advance x.
			if (charCode >= 0 && charCode <= maxFrame) {
				drawAt(egl, charCode, x, y);
				x += digitSpacing;
			}
		}
	}

	public int getWidth() {
		return width;
	}

	public int getSourceY(int quadIndex) {
		return quads[quadIndex * 4 + 1];
	}

	public void drawQuad(AdaEGL20 egl, int quadIndex) {
		Renderer renderer = ShaderManager.getCurrentShader();
		// Nothing is drawn while Renderer.isDirty() is true.
		if (Renderer.isDirty()) {
			return;
		}
		// quads is null after release, so released images draw nothing.
		if (quads == null) {
			return;
		}
		if (SpriteImage.sharedIndexBufferId == 0) {
			SpriteImage.sharedIndexBufferId = uploadBuffer(egl, GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		}
		if (textureId == 0) {
			createTextures(egl);
		}
		if (vertexBufferId == 0) {
			buildGeometry(egl);
		}
		DrawParams params = BufferUtils.obtainDrawParams();
		params.texture = textureId;
		params.texture2 = alphaTextureId;
		params.positionBuffer = vertexBufferId;
		params.texCoordBuffer = texCoordBufferId;
		params.indexBuffer = sharedIndexBufferId;
		// Each quad uses 4 short indices, 8 bytes, so quad 3 starts at byte 24 with indices 12-15,
		// matching the vertices built for it.
		params.indexOffset = quadIndex * 8;
		// The flag tells the renderer whether to sample the second texture.
		renderer.drawQuad(egl, params, alphaTextureId > 0);
	}

	public int getHeight() {
		return height;
	}

	public int getSourceWidth(int quadIndex) {
		return quads[quadIndex * 4 + 2];
	}

	public SpriteImage ensureLoaded(AdaEGL20 egl) {
		if (textureId == 0) {
			// Queued deletions run first, then textures and geometry are created together instead
			// of on first draw.
			deleteQueued(egl);
			createTextures(egl);
			buildGeometry(egl);
		}
		return this;
	}

	public int getQuadCount() {
		return (quads != null) ? (quads.length / 4) : 0;
	}

	public int getSourceHeight(int quadIndex) {
		return quads[quadIndex * 4 + 3];
	}

	public int getTextureId(AdaEGL20 egl) {
		if (textureId == 0) {
			// Creates only the textures; geometry is still built on the first drawQuad.
			createTextures(egl);
		}
		return textureId;
	}

	public int getFrameCount() {
		return (frames != null) ? (frames.length / 6) : 0;
	}

	public int getFrameWidth(int frameIndex) {
		return frames[frameIndex * 6 + 3];
	}

	public int getAlphaTextureId(AdaEGL20 egl) {
		if (textureId == 0) {
			createTextures(egl);
		}
		return alphaTextureId;
	}

	@Override
	public boolean equals(Object o) {
		// The argument must be a String, or the cast throws ClassCastException.
		String name = (String) o;
		// Compares against a name, so cache lookups match on the resource name.
		return resourceName.equals(name);
	}

	public int getFrameHeight(int frameIndex) {
		return frames[frameIndex * 6 + 4];
	}

	@Override
	public boolean isExpired() {
		// With lastUsedTime 100, the image expires once the frame count reaches 101 without
		// another fromCache call.
		return lastUsedTime < EngineBase.getFrameCount();
	}

	@Override
	public int getMemorySize() {
		return memorySize;
	}

	@Override
	public void release() {
		if (quads != null) {
			// The quads check makes a second release push nothing. Zero ids in the pair are
			// harmless in deleteQueued.
			deleteQueue.push(new int[][] { { vertexBufferId, texCoordBufferId }, { textureId, alphaTextureId } });
		}
		quads = null;
		frames = null;
		frameData = null;
		// Returns the same amount the constructor reserved, then zeroes it so a repeated release
		// returns nothing more.
		MemoryBudget.release(pendingMemory);
		pendingMemory = 0;
		memorySize = 0;
	}
}
