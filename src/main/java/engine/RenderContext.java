/*
 * Loads a particle effect from a versioned binary resource, sets up a fixed pool of particles with
 * random spawn times and motion, and draws the particles visible at a given time as batched
 * sprites. acquire looks a context up in a shared ResourceCache by key and builds one on a miss;
 * acquireDefault uses the static sharedKey, which the push and pop methods change. Each render
 * call gathers the visible particles into the shared scratchIndices array as pairs of offset and
 * cycle time. uploadBatch then turns those pairs into DrawParams batches of at most 56 sprites
 * through fillVertexData, and the current shader draws them. Each context builds its VBOs on its
 * first draw; release only queues them until deleteBuffers runs with a GL handle.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import android.opengl.GLES20;

import common.BufferUtils;
import common.ObjectList;

import engine.detail.BufferPool;
import engine.detail.Cacheable;
import engine.detail.Renderer;
import engine.detail.DrawParams;
import engine.detail.KeyBuffer;
import engine.detail.ResourceCache;

import ext.Matrix;
import ext.Vector3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

public class RenderContext implements Cacheable {

    /**
     * Seconds per frame; render scales its integer time by 0.01 and this value, so a
     * FramesPerSecond of 50 gives 0.02.
     */
    public static final float frameDuration = 1.0f / Settings.getInt("FramesPerSecond");

    /**
     * Upper limit of sprites per DrawParams batch, and the number of quads baked into each
     * context's VBOs.
     */
    private static final int MAX_SPRITES = 56;

    // six vertices per sprite: three position floats and two texture floats each
    private static ByteBuffer vertexBuffer = BufferUtils.allocate(MAX_SPRITES * 6 * 3 * 4);
    /**
     * All contexts share these staging buffers; buildBuffers clears, fills and uploads them in one
     * call, so no contents carry over between contexts.
     */
    private static ByteBuffer texCoordBuffer = BufferUtils.allocate(MAX_SPRITES * 6 * 2 * 4);

    private static ResourceCache cache = new ResourceCache(262144, 524288);

    /**
     * VBO handle pairs queued by release and deleted by deleteBuffers.
     */
    private static ObjectList bufferHandles;
    /**
     * DrawParams batches from the latest uploadBatch call; every context reuses this list and
     * hands it to the shader right after filling it.
     */
    private static ObjectList batchPool;
    /**
     * All contexts share this array and only the constructor grows it, so it fits two floats per
     * particle of the largest effect loaded.
     */
    private static float[] scratchIndices;

    static {
        MemoryBudget.register(cache);
        bufferHandles = new ObjectList();
        batchPool = new ObjectList();
        scratchIndices = new float[1024];
    }

    /**
     * Mutable key built up by pushParticleId, pushKey and their pop counterparts; acquireDefault
     * looks it up.
     */
    public static KeyBuffer sharedKey = new KeyBuffer();

    /**
     * Scratch objects shared by all contexts: tmpMatrix carries the model matrix from render into
     * updateParticle, and tmpPosition and tmpDirection carry a particle's pose out of
     * initEmission.
     */
    private static Matrix tmpMatrix = new Matrix();
    private static Vector3 tmpPosition = new Vector3();
    private static Vector3 tmpDirection = new Vector3();
    private static Vector3 tmpVector = new Vector3();
    private static Random random = new Random();

    private ParticleConfig config;

    private int vertexVbo;
    private int texCoordVbo;
    /**
     * Key this context was built for; equals compares the given object with it.
     */
    private KeyBuffer owner;

    /**
     * Allocated only for alignMode 1, the only mode in which render touches them; emitterVelocity
     * is the emitter's movement since the previous render.
     */
    private Vector3 emitterPosition;
    private Vector3 emitterVelocity;
    private Vector3 prevEmitterPosition;

    /**
     * PARTICLE_DATA_SIZE floats per particle: 0-2 emitter-space position, 3-5 drawn position, 6-8
     * emitter-space direction, 9 scale, 10-12 drawn velocity, 13 cycle length, 14 spawn time, 15
     * visible span, 16 update flag, and start and change pairs at 18-19, 20-21 and 22-23.
     */
    private float[] particleData;
    /**
     * Frame count at the last acquire; isExpired turns true once the frame counter has passed it.
     */
    private int lastUsedFrame;
    /**
     * Fixed amounts reserved by the constructor and handed back by release, which then zeroes
     * them.
     */
    private int memorySize;
    private int bufferBytes;

    public RenderContext(KeyBuffer key) {
        String resourceName = BufferUtils.fileName(key.values.peek(), ".pe");

        try (DataInputStream is = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(resourceName)))) {
            MemoryBudget.tryReserve(32768);

            int version = is.readInt();
            // Any other format version is rejected; the catch below turns the exception into an
            // EngineException.
            if (version != 100) {
                throw new RuntimeException("Particle version error " + key);
            }

            // Fields are read in declaration order, so ParticleConfig must match the resource
            // layout exactly.
            config = new ParticleConfig(is);

            if (config.alignMode == 1) {
                emitterPosition = new Vector3();
                emitterVelocity = new Vector3();
                prevEmitterPosition = new Vector3();
            }

            // Here lifeTime acts as a spawn rate, so its maximum, lifeTime plus lifeVariance,
            // times duration bounds the count; a rate of 10 with variance 2 over 3 time units
            // gives 36 slots.
            int particleCount = (int) ((config.lifeTime + config.lifeVariance) * config.duration);
            particleData = new float[particleCount * ParticleConfig.PARTICLE_DATA_SIZE];
            // The shared scratch takes two floats for each particle, all of which may be active at
            // once.
            if (scratchIndices.length < particleCount * 2) {
                scratchIndices = new float[particleCount * 2];
            }

            // Padding added to the fade spans so that a cycle equals loopLength when fadeIn plus
            // fadeOut fit in duration; with duration 2, fades of 0.5 each and loopLength 3, the
            // padding is 2 and the cycle is 3.
            float safeExtension = Math.max(config.duration - config.fadeIn - config.fadeOut, 0.0f) + config.loopLength - config.duration;

            float currentTime = 0.0f;

            for (int particleIndex = 0; particleIndex < particleCount; particleIndex++) {
                // Reciprocal of a rate drawn from lifeTime plus or minus lifeVariance, so
                // successive spawns are spaced by a random interval.
                float spawnInterval = 1.0f / (config.lifeTime - config.lifeVariance + random.nextFloat() * config.lifeVariance * 2.0f);

                int base = particleIndex * ParticleConfig.PARTICLE_DATA_SIZE;

                // Cycle length, the same for every particle; render wraps each particle's age with
                // it.
                float lifeTime = config.fadeIn + config.fadeOut + safeExtension;
                // Visible span drawn from [fadeIn - fadeOut, fadeIn + fadeOut); it must be stored
                // before initParticle runs, because initParticle divides by it.
                float fadeRandomized = config.fadeIn - config.fadeOut + random.nextFloat() * 2.0f * config.fadeOut;

                particleData[base + 13] = lifeTime;
                particleData[base + 14] = currentTime;
                particleData[base + 15] = fadeRandomized;
                // A cleared update flag makes alignMode 1 pose the particle on its first visible
                // frame.
                particleData[base + 16] = 0.0f;
                particleData[base + 17] = 0.0f;

                config.initParticle(particleData, base);

                currentTime += spawnInterval;
                // Stops once spawns pass duration. Slots left at zero have a cycle length of 0, so
                // the remainder in render is NaN and fails the visibility check.
                if (currentTime > config.duration) {
                    break;
                }
            }

            // Fixed reservations, independent of particleCount; they are made only after parsing
            // succeeds, so a failed load reserves neither of them.
            memorySize = 8192;
            bufferBytes = 7168;

            is.close();

            owner = key;
            MemoryBudget.reserve(memorySize);
            BufferPool.reserve(bufferBytes);

        } catch (Exception e) {
            // Any failure, including a version mismatch, is printed and replaced by an
            // EngineException that carries the resource name.
            e.printStackTrace(System.out);
            throw new EngineException(1, "Don't load partcile " + resourceName);
        }
    }

    /**
     * Writes the eight floats of one sprite for the scratch pair at index and returns the offset
     * after them. Each channel is its start plus its change times the cycle time t, so startX 1,
     * speedX 4 and t 0.25 give a scale of 2 before absoluteScale is applied. The position is the
     * drawn position plus the velocity times t.
     */
    private int fillVertexData(float[] buffer, int bufferOffset, int index, float absoluteScale, float decay) {

        int dataIndex = ((int) scratchIndices[index + 0]);
        float decayFactor = scratchIndices[index + 1];

        float particleScale = (particleData[dataIndex + 20] + particleData[dataIndex + 21] * decayFactor) * absoluteScale;
        float particleDecay = (particleData[dataIndex + 22] + particleData[dataIndex + 23] * decayFactor) * decay;

        buffer[bufferOffset++] = particleData[dataIndex + 3] + particleData[dataIndex + 10] * decayFactor;
        buffer[bufferOffset++] = particleData[dataIndex + 4] + particleData[dataIndex + 11] * decayFactor;
        buffer[bufferOffset++] = particleData[dataIndex + 5] + particleData[dataIndex + 12] * decayFactor;

        if (config.renderType == 0) {
            buffer[bufferOffset++] = 1.0f;
            buffer[bufferOffset++] = particleData[dataIndex + 18] + particleData[dataIndex + 19] * decayFactor;
            buffer[bufferOffset++] = particleScale;
            buffer[bufferOffset++] = particleDecay;
            buffer[bufferOffset++] = 0.0f;
        } else {
            buffer[bufferOffset++] = particleScale;
            buffer[bufferOffset++] = particleData[dataIndex + 10];
            buffer[bufferOffset++] = particleData[dataIndex + 11];
            buffer[bufferOffset++] = particleData[dataIndex + 12];
            buffer[bufferOffset++] = particleDecay;
        }

        return bufferOffset;
    }

    /**
     * Looks up the context for the current contents of sharedKey.
     */
    public static RenderContext acquireDefault() {
        return acquire(sharedKey);
    }

    /**
     * Returns the cached context for key, or loads and caches a new one; either way it marks the
     * context used this frame, so isExpired stays false until the frame count advances.
     */
    public static RenderContext acquire(KeyBuffer key) {

        // On a miss, the entry stores key.copy() rather than the passed key, which for
        // acquireDefault is the shared, changeable sharedKey.
        RenderContext res = (RenderContext) cache.get(key);

        if (res == null) {
            res = new RenderContext(key.copy());

            res.lastUsedFrame = EngineBase.getFrameCount();
            cache.put(res);
        } else {
            res.lastUsedFrame = EngineBase.getFrameCount();
        }

        return res;
    }

    /**
     * Changes the shared key for every later acquireDefault call until it is popped.
     */
    public static void pushParticleId(int id) {
        sharedKey.push(id);
    }

    /**
     * The cache is cleared before the handle queue is drained, so handles queued while clearing
     * are deleted in this same call; a live GL is needed.
     */
    public static void releaseAll(AdaEGL20 egl) {
        cache.clear();
        deleteBuffers(egl);
    }

    public static void pushKey(String name, int sequence, int channel) {
        sharedKey.pushKey(name, sequence, channel);
    }

    /**
     * Splits the scratch pairs into DrawParams batches in batchPool and builds the VBOs on first
     * use. It then stamps each batch with the textures and VBOs and returns whether the atlas has
     * an alpha texture. The fourth argument is the opacity from render.
     */
    private boolean uploadBatch(AdaEGL20 egl, int count, float absoluteScale, float decayFactor) {
        DrawParams p = null;

        batchPool.clear();

        int offset = 0;
        int spriteCount = 0;

        // count is in floats, two per particle, so 70 particles give a count of 140 and two
        // batches of 56 and 14 sprites.
        for (int i = 0; i < count; i += 2) {

            if (p == null) {
                p = BufferUtils.obtainDrawParams();
                batchPool.add(p);
            }

            offset = fillVertexData(p.particleData, offset, i, absoluteScale, decayFactor);

            // a batch is closed when it is full or after the last particle
            if (++spriteCount == MAX_SPRITES || i == (count - 2)) {
                p.particleCount = spriteCount;

                p = null;
                offset = 0;
                spriteCount = 0;
            }
        }

        SpriteImage texture = SpriteImage.fromCache(config.atlasName);

        int textureId = texture.getTextureId(egl);
        int alphaTextureId = texture.getAlphaTextureId(egl);

        // The handles belong to this context and are built once; release queues them for deletion.
        if (vertexVbo == 0) {
            buildBuffers(egl);
        }

        for (int i = 0; i < batchPool.size(); i++) {
            p = (DrawParams) batchPool.get(i);

            p.texture = textureId;
            p.texture2 = alphaTextureId;
            p.positionBuffer = vertexVbo;
            p.texCoordBuffer = texCoordVbo;
        }

        return alphaTextureId > 0;
    }

    /**
     * Empties the cache but does not drain the handle queue; deleteBuffers must still run to free
     * the queued handles.
     */
    public static void clearCache() {
        cache.clear();
    }

    /**
     * Bakes MAX_SPRITES identical quads, two triangles each, into the shared staging buffers and
     * uploads them as this context's two VBOs. Quad corners run from (dx1, dy1) to (dx2, dy2),
     * sizeX wide and sizeY downward.
     */
    private void buildBuffers(AdaEGL20 egl) {
        ParticleConfig cfg = config;

        SpriteImage sprite = SpriteImage.fromCache(cfg.atlasName);

        float textureWidth = sprite.getSourceWidth(cfg.srcX);
        float textureHeight = sprite.getSourceHeight(cfg.srcX);

        float textureX = sprite.getSourceX(cfg.srcX);
        float textureY = sprite.getSourceY(cfg.srcX);

        float textureAtlasWidth = sprite.getWidth();
        float textureAtlasHeight = sprite.getHeight();

        float dx1 = SpriteImage.horizontalOffset(cfg.srcY, cfg.sizeX);
        float dy1 = -SpriteImage.verticalOffset(cfg.srcY, cfg.sizeY);
        float dx2 = cfg.sizeX + dx1;
        float dy2 = dy1 - cfg.sizeY;

        // Texture coordinates are the frame rectangle divided by the atlas size; a frame at x 64,
        // 32 wide, in a 256-wide atlas spans 0.25 to 0.375.
        float tex1x = textureX / textureAtlasWidth;
        float tex1y = textureY / textureAtlasHeight;

        float tex2x = (textureX + textureWidth) / textureAtlasWidth;
        float tex2y = (textureY + textureHeight) / textureAtlasHeight;

        ((Buffer) vertexBuffer).clear();
        ((Buffer) texCoordBuffer).clear();

        for (int i = 0; i < MAX_SPRITES; i++) {
            // z, twice the slot index (0, 2, 4 and so on), is the only value that differs between
            // the quads.
            float z = i * 2;

            vertexBuffer.putFloat(dx1);
            vertexBuffer.putFloat(dy1);
            vertexBuffer.putFloat(z);

            vertexBuffer.putFloat(dx1);
            vertexBuffer.putFloat(dy2);
            vertexBuffer.putFloat(z);

            vertexBuffer.putFloat(dx2);
            vertexBuffer.putFloat(dy2);
            vertexBuffer.putFloat(z);

            vertexBuffer.putFloat(dx1);
            vertexBuffer.putFloat(dy1);
            vertexBuffer.putFloat(z);

            vertexBuffer.putFloat(dx2);
            vertexBuffer.putFloat(dy2);
            vertexBuffer.putFloat(z);

            vertexBuffer.putFloat(dx2);
            vertexBuffer.putFloat(dy1);
            vertexBuffer.putFloat(z);

            texCoordBuffer.putFloat(tex1x);
            texCoordBuffer.putFloat(tex1y);
            texCoordBuffer.putFloat(tex1x);
            texCoordBuffer.putFloat(tex2y);
            texCoordBuffer.putFloat(tex2x);
            texCoordBuffer.putFloat(tex2y);
            texCoordBuffer.putFloat(tex1x);
            texCoordBuffer.putFloat(tex1y);
            texCoordBuffer.putFloat(tex2x);
            texCoordBuffer.putFloat(tex2y);
            texCoordBuffer.putFloat(tex2x);
            texCoordBuffer.putFloat(tex1y);
        }

        ((Buffer) vertexBuffer).flip();
        ((Buffer) texCoordBuffer).flip();

        // After flip the limits hold exactly the bytes written, 4032 for positions and 2688 for
        // texture coordinates.
        vertexVbo = SpriteImage.uploadBuffer(egl, GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        texCoordVbo = SpriteImage.uploadBuffer(egl, GLES20.GL_ARRAY_BUFFER, texCoordBuffer);
    }

    public static void popKey() {
        sharedKey.popKey();
    }

    public static void popParticleId() {
        sharedKey.pop();
    }

    /**
     * Gathers visible particles into scratch pairs and draws them in one or more batches; does
     * nothing when the current color's alpha is below 0.01.
     */
    public void render(AdaEGL20 egl, int time) {
        float opacity = egl.getColor()[3];

        if (opacity < 0.01f) {
            return;
        }

        Matrix m = egl.getViewModelMatrix();

        // Length of (m01, m11, m21); with m11 = 2 and the other two at 0 it is 2. It scales sprite
        // size and, for alignMode 1, velocity.
        float absoluteScale = (float) Math.sqrt(m.m01 * m.m01 + m.m11 * m.m11 + m.m21 * m.m21);

        if (config.alignMode == 1) {
            tmpMatrix.fromMatrix(egl.getModelMatrix());

            // At time 0 there is no earlier position, so velocity starts at zero.
            if (time == 0) {
                emitterPosition = tmpMatrix.transform(emitterPosition.set(0, 0, 0));
                emitterVelocity.set(0, 0, 0);
            } else {
                prevEmitterPosition.set(emitterPosition);

                emitterPosition = tmpMatrix.transform(emitterPosition.set(0, 0, 0));
                emitterVelocity.set(emitterPosition).sub(prevEmitterPosition);
            }

            // Poses from updateParticle already include the model matrix, so drawing uses an
            // identity matrix, which is restored at the end.
            egl.pushMatrix();
            egl.loadIdentity();
        }

        // Additive blending is forced on only when it was off, so it is switched back off only in
        // that case.
        boolean specialBlendState = !egl.isAddBlend() && config.blendMode == 1;

        if (specialBlendState) {
            egl.setAddBlend(true);
        }

        // time is in hundredths of a frame: with FramesPerSecond 50, time 500 is 5 frames, or 0.1.
        float currentTime = time * 0.01f * frameDuration;

        int activeIndex = 0;
        float[] localParticleData = particleData;
        float[] localScratch = scratchIndices;
        float inverseFrameDuration = 1.0f / frameDuration;

        // With startDelay 0, spawn 0.4, cycle 3 and span 1, currentTime 3.9 gives age 3.5, which
        // wraps to 0.5 and is visible; currentTime 5 wraps to 1.6 and is skipped.
        for (int index = 0; index < localParticleData.length; index += ParticleConfig.PARTICLE_DATA_SIZE) {
            float activeDuration = currentTime - config.startDelay;

            if (activeDuration < localParticleData[index + 14]) {
                continue;
            }

            activeDuration -= localParticleData[index + 14];
            activeDuration = activeDuration % localParticleData[index + 13];

            if (!(activeDuration >= 0 && activeDuration <= localParticleData[index + 15])) {
                continue;
            }

            // A pose is captured when a cycle began within the last frame, or when none was ever
            // set. Last frame's emitter movement times the frames since that start moves the
            // particle back to where the emitter was at spawn; 4 units times 0.5 gives 2.
            // prevEmitterPosition has already served the velocity, so it holds that vector here.
            if (config.alignMode == 1 && (activeDuration <= frameDuration || localParticleData[index + 16] == 0)) {
                config.updateParticle(localParticleData, index, absoluteScale, prevEmitterPosition.set(emitterVelocity).mult(activeDuration * inverseFrameDuration));
                localParticleData[index + 16] = 1;
            }

            // Each active particle takes two floats, its data offset and its cycle time.
            localScratch[activeIndex++] = index;
            localScratch[activeIndex++] = activeDuration;
        }

        // No batches are built or drawn while the Renderer is dirty.
        if (activeIndex > 0 && !Renderer.isDirty()) {
            boolean hasTexture = uploadBatch(egl, activeIndex, absoluteScale, opacity);

            ShaderManager.getCurrentShader().drawBatch(egl, batchPool, config.renderType, hasTexture);
        }

        if (specialBlendState) {
            egl.setAddBlend(false);
        }

        if (config.alignMode == 1) {
            egl.popMatrix();
        }
    }

    /**
     * Draws at an extra translation, pushed only when an offset is nonzero; during the opaque pass
     * the draw goes to RenderQueue instead of being made now.
     */
    public void renderAt(AdaEGL20 egl, int time, float offsetX, float offsetY, float offsetZ) {

        boolean isTransformed = offsetX != 0 || offsetY != 0 || offsetZ != 0;

        if (isTransformed) {
            egl.pushMatrix();
            egl.translate(offsetX, offsetY, offsetZ);
        }

        if (RenderQueue.isDrawingOpaque()) {
            RenderQueue.enqueuePassCommand(egl, this, time);
        } else {
            render(egl, time);
        }

        if (isTransformed) {
            egl.popMatrix();
        }
    }

    @Override
    public boolean equals(Object keyBuffer) {
        // Equality is handed to the owning key with the argument as given, so a context is
        // compared against a key.
        return owner.equals(keyBuffer);
    }

    @Override
    public boolean isExpired() {
        return lastUsedFrame < EngineBase.getFrameCount();
    }

    @Override
    public int getMemorySize() {
        return memorySize;
    }

    /**
     * VBO handles are only queued here and are deleted later by deleteBuffers with a GL at hand.
     * The particleData check queues them once, and the zeroed amounts make a repeated release
     * return nothing.
     */
    @Override
    public void release() {
        if (particleData != null) {
            // A context that never drew still has zero handles here; glDeleteBuffers ignores the
            // name zero.
            bufferHandles.push(new int[]{vertexVbo, texCoordVbo});

            particleData = null;
        }

        MemoryBudget.release(memorySize);
        BufferPool.release(bufferBytes);

        memorySize = 0;
        bufferBytes = 0;
    }

    /**
     * Must run with a GL at hand; each queued pair is deleted once, then the queue is emptied.
     */
    public static void deleteBuffers(AdaEGL20 egl) {
        for (int i = 0; i < bufferHandles.size(); i++) {
            int buffers[] = (int[]) bufferHandles.get(i);

            egl.glDeleteBuffers(buffers.length, buffers, 0);
        }

        bufferHandles.clear();
    }

    /**
     * Effect parameters read from the resource, plus the random pose and motion setup for each
     * particle; its methods use the outer class's shared random source and temporary vectors.
     */
    private class ParticleConfig {

        public String atlasName;
        public int srcX;
        public int srcY;
        public float sizeX;
        public float sizeY;

        public int emitShape;
        public float radius;
        public float halfHeight;

        public float lifeTime;
        public float lifeVariance;
        public float startDelay;
        public float duration;
        public float loopLength;
        public float fadeIn;
        public float fadeOut;

        public float spreadX;
        public float spreadY;

        public int blendMode;
        public int alignMode;
        public int renderType;

        public float scale;
        public float scaleVariance;

        public float offsetY;
        public float offsetYVariance;
        public float offsetZ;
        public float offsetZVariance;
        public float offsetX;
        public float offsetXVariance;

        public float frameX;
        public float frameXVariance;
        public float frameY;
        public float frameYVariance;
        public float frameW;
        public float frameWVariance;

        public ParticleConfig(DataInputStream is) throws IOException {
            atlasName = is.readUTF();
            srcX = is.readInt();
            srcY = is.readInt();
            sizeX = is.readFloat();
            sizeY = is.readFloat();

            emitShape = is.readInt();
            radius = is.readFloat();
            halfHeight = is.readFloat();

            lifeTime = is.readFloat();
            lifeVariance = is.readFloat();
            startDelay = is.readFloat();
            duration = is.readFloat();
            loopLength = is.readFloat();
            fadeIn = is.readFloat();
            fadeOut = is.readFloat();
            spreadX = is.readFloat();
            spreadY = is.readFloat();

            blendMode = is.readInt();
            alignMode = is.readInt();
            renderType = is.readInt();

            scale = is.readFloat();
            scaleVariance = is.readFloat();
            offsetY = is.readFloat();
            offsetYVariance = is.readFloat();
            offsetZ = is.readFloat();
            offsetZVariance = is.readFloat();
            offsetX = is.readFloat();
            offsetXVariance = is.readFloat();

            frameX = is.readFloat();
            frameXVariance = is.readFloat();
            frameY = is.readFloat();
            frameYVariance = is.readFloat();
            frameW = is.readFloat();
            frameWVariance = is.readFloat();
        }

        /**
         * Leaves a start position in tmpPosition and a unit direction in tmpDirection. A sphere
         * picks two angles within plus or minus spreadX and spreadY degrees and places the
         * particle radius along that direction, so zero spreads give (0, radius, 0) moving up. A
         * circle or rectangle places it in the XZ plane, moving straight up. An unknown shape sets
         * neither vector, so both keep the previous particle's values.
         */
        private void initEmission() {
            float x;
            float z;

            switch (emitShape) {

                case EMIT_SHAPE_SPHERE: {
                    float xzAngle = (float) Math.toRadians(random.nextFloat() * 2 * spreadX - spreadX);
                    float sinAngle = (float) Math.sin(xzAngle);
                    float cosAngle = (float) Math.cos(xzAngle);

                    float yzAngle = (float) Math.toRadians(random.nextFloat() * 2 * spreadY - spreadY);
                    float cosAngle2 = (float) Math.cos(yzAngle);
                    float sinAngle2 = (float) Math.sin(yzAngle);

                    tmpDirection.set(sinAngle * cosAngle2, cosAngle, sinAngle2);
                    tmpDirection.normalize();

                    tmpPosition.set(tmpVector.set(tmpDirection).mult(radius));
                    return;
                }

                case EMIT_SHAPE_CIRCLE: {
                    float angle = (float) Math.toRadians(random.nextFloat() * 360);
                    float currentRadius = random.nextFloat() * radius;

                    x = (float) Math.cos(angle) * currentRadius;
                    z = (float) Math.sin(angle) * currentRadius;
                    break;
                }

                case EMIT_SHAPE_RECT: {
                    // The rectangle spans plus or minus radius in x and plus or minus halfHeight
                    // in z.
                    x = (-radius + random.nextFloat() * radius * 2.0f);
                    z = (-halfHeight + random.nextFloat() * halfHeight * 2.0f);
                    break;
                }

                default: {
                    return;
                }
            }

            tmpPosition.set(x, 0, z);
            tmpDirection.set(0, 1, 0);
            tmpDirection.normalize();
        }

        /**
         * Needs the visible span in slot 15 first. Each channel gets a random start and end and
         * stores the start and its change per time unit, so it reaches the end at the span: start
         * 1, end 3 and span 0.5 give a change of 4.
         */
        public void initParticle(float[] data, int index) {
            float ttl = data[index + 15];

            float startX = offsetX - offsetXVariance + random.nextFloat() * 2.0f * offsetXVariance;
            float endX = frameX - frameXVariance + random.nextFloat() * 2.0f * frameXVariance;
            float speedX = (endX - startX) / ttl;

            float startY = 0;
            // The Y channel exists only for renderType 0; other types leave it at zero, because
            // fillVertexData writes velocity in that place.
            if (renderType == 0) {
                startY = offsetY - offsetYVariance + random.nextFloat() * 2.0f * offsetYVariance;
            }

            float speedY = 0;
            float endY = 0;
            if (renderType == 0) {
                endY = offsetZ - offsetZVariance + random.nextFloat() * 2.0f * offsetZVariance;
                speedY = (endY - startY) / ttl;
            }

            float startW = frameY - frameYVariance + random.nextFloat() * 2.0f * frameYVariance;
            float endW = frameW - frameWVariance + random.nextFloat() * 2.0f * frameWVariance;
            float speedW = (endW - startW) / ttl;

            initEmission();

            float newScale = scale - scaleVariance + scaleVariance * 2.0f * random.nextFloat();

            // alignMode 0 keeps this scaled direction as the drawn velocity; alignMode 1 rescales
            // it later in updateParticle from slot 9.
            if (alignMode == 0) {
                tmpDirection.mult(newScale);
            }

            // Both pose copies start equal; only 3-5 and 10-12 are drawn, and alignMode 1
            // overwrites them.
            data[index + 0] = tmpPosition.x;
            data[index + 1] = tmpPosition.y;
            data[index + 2] = tmpPosition.z;
            data[index + 3] = tmpPosition.x;
            data[index + 4] = tmpPosition.y;
            data[index + 5] = tmpPosition.z;
            data[index + 6] = tmpDirection.x;
            data[index + 7] = tmpDirection.y;
            data[index + 8] = tmpDirection.z;
            data[index + 10] = tmpDirection.x;
            data[index + 11] = tmpDirection.y;
            data[index + 12] = tmpDirection.z;
            data[index + 9] = newScale;
            data[index + 20] = startX;
            data[index + 21] = speedX;
            data[index + 18] = startY;
            data[index + 19] = speedY;
            data[index + 22] = startW;
            data[index + 23] = speedW;
        }

        /**
         * Moves the stored emitter-space pose through tmpMatrix (the model matrix set in render).
         * The position is then shifted back by emitterTravel, the emitter's travel over this cycle.
         */
        public void updateParticle(float[] data, int index, float scale, Vector3 emitterTravel) {
            tmpPosition.set(data[index + 0], data[index + 1], data[index + 2]);
            tmpDirection.set(data[index + 6], data[index + 7], data[index + 8]);

            tmpMatrix.transform(tmpPosition);
            tmpMatrix.mult(tmpDirection);

            // Normalizing after the matrix drops its scaling, so the velocity length is exactly
            // slot 9 times scale; 0.5 times 2 gives 1.
            tmpDirection.normalize();

            tmpPosition.sub(emitterTravel);

            float newScale = data[index + 9] * scale;
            tmpDirection.mult(newScale);

            data[index + 3] = tmpPosition.x;
            data[index + 4] = tmpPosition.y;
            data[index + 5] = tmpPosition.z;
            data[index + 10] = tmpDirection.x;
            data[index + 11] = tmpDirection.y;
            data[index + 12] = tmpDirection.z;
        }

        // floats stored per particle in the particle data array
        private static final int PARTICLE_DATA_SIZE = 24;

        private static final int EMIT_SHAPE_SPHERE = 0;
        private static final int EMIT_SHAPE_CIRCLE = 1;
        private static final int EMIT_SHAPE_RECT = 2;
    }

}
