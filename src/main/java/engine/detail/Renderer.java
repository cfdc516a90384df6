/*
 * Provides the shared drawing logic for GLES 2.0 renderers behind an AdaEGL20 wrapper. A subclass
 * supplies its name and registers named shader programs. Each draw method picks a program by type,
 * binds vertex, index and texture state, and issues the draw call. useProgram creates a GL program
 * on first use, caches its uniform and attribute locations per program id, and copies them into
 * the fields that the bind and draw helpers read. The bound* fields remember the last buffer or
 * texture set, so a repeated bind costs no GL call. They go back to -1 whenever the program
 * changes or a path binds outside them.
 */
package engine.detail;

import adapter.AdaEGL20;

import common.ObjectList;
import common.ObjectHashMap;

import engine.EngineException;

import ext.Program;

import java.nio.ByteBuffer;

import static android.opengl.GLES20.GL_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_BACK;
import static android.opengl.GLES20.GL_CULL_FACE;
import static android.opengl.GLES20.GL_ELEMENT_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_POLYGON_OFFSET_FILL;
import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TEXTURE1;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.GL_TRIANGLE_FAN;
import static android.opengl.GLES20.GL_UNSIGNED_SHORT;

public abstract class Renderer {

    /**
     * One flag shared by all renderers; it is only stored and read here.
     */
    private static boolean dirty;

    private ObjectHashMap programs;
    private ProgramKey key;
    private ObjectHashMap programRegistry;
    /**
     * Name of the program last selected; useProgram returns early when asked for the same name,
     * and reset() restores the initial value.
     */
    private String currentProgram;

    protected int skeletonMapUniform;
    protected int skeletonUniform;
    protected int particleUniform;
    protected int cameraEyeUniform;
    protected int positionAttrib;
    protected int texCoordAttrib;
    protected int boneAttrib;
    protected int normalAttrib;

    /**
     * Cached bindings, where -1 means unknown, so the next bind helper always issues its GL call.
     */
    protected int boundTexture;
    protected int boundNormalBuffer;
    protected int boundBoneBuffer;
    protected int boundPositionBuffer;
    protected int boundTexCoordBuffer;
    protected int boundIndexBuffer;

    {
        programs = new ObjectHashMap();
        key = new ProgramKey(0);
        programRegistry = new ObjectHashMap();
        currentProgram = "";
        boundTexture = -1;
        boundNormalBuffer = -1;
        boundBoneBuffer = -1;
        boundPositionBuffer = -1;
        boundTexCoordBuffer = -1;
        boundIndexBuffer = -1;
    }

        /**
         * Writes into the array that getArg returns, then hands it back; unlike the other setters
         * it skips setArg when both components already match.
         */
        public static void setArg1Vec2(final AdaEGL20 gl, final float x, final float y) {
            final float[] value = gl.getArg(1);

            if (value[0] == x && value[1] == y) {
                return;
            }

            value[0] = x;
            value[1] = y;

            gl.setArg(1, value);
        }

        public static void setArg0Vec3(final AdaEGL20 gl, final float x, final float y, final float z) {
            final float[] value = gl.getArg(0);
            value[0] = x;
            value[1] = y;
            value[2] = z;

            gl.setArg(0, value);
        }

        /**
         * The first parameter w lands in the last component, so slot 2 holds (x, y, z, w).
         */
        public static void setArg2Vec4(final AdaEGL20 gl, final float w, final float x, final float y, final float z) {
            final float[] value = gl.getArg(2);
            value[0] = x;
            value[1] = y;
            value[2] = z;
            value[3] = w;

            gl.setArg(2, value);
        }

        /**
         * Slot 3 receives (knee, knee - far) and slot 4 receives (minBright, midBright, maxBright,
         * 1). For example, far 100 and knee 80 give slot 3 = (80, -20). Only the first two
         * components of slot 3 are written.
         */
        public static void setArg34Params(final AdaEGL20 gl, final float far, final float knee, final float minBright,
                final float midBright,
                final float maxBright) {
            final float[] value3 = gl.getArg(3);
            value3[0] = knee;
            value3[1] = knee - far;
            gl.setArg(3, value3);

            final float[] value4 = gl.getArg(4);
            value4[0] = minBright;
            value4[1] = midBright;
            value4[2] = maxBright;
            value4[3] = 1.0f;

            gl.setArg(4, value4);
        }

    public static void setDirty(boolean v) {
        dirty = v;
    }

    public static float[] getArg1(final AdaEGL20 gl) {
        return gl.getArg(1);
    }

    public static boolean isDirty() {
        return dirty;
    }

    public abstract String getName();

    /**
     * size is the component count per vertex: 3 for indexed and particle draws, 2 for quads and
     * meshes; data is read tightly packed from offset 0 of the bound buffer.
     */
    protected void bindPositionBuffer(final AdaEGL20 gl, int buffer, int size) {
        if (boundPositionBuffer != buffer) {
            gl.glBindBuffer(GL_ARRAY_BUFFER, buffer);
            gl.glVertexAttribPointer(positionAttrib, size, GL_FLOAT, false, 0, 0);
            boundPositionBuffer = buffer;
        }
    }

    /**
     * alphaTexture picks the "2" variant, which reads alpha from a second texture; types 6 and 7
     * ignore it, and any type outside 1 to 7 throws.
     */
    protected void useProgramType(final AdaEGL20 gl, final int type, final boolean alphaTexture) {
        switch (type) {
            case 1:
                useProgram(gl, alphaTexture ? "skeleton2" : "skeleton1");
                break;
            case 2:
                useProgram(gl, alphaTexture ? "mesh2" : "mesh1");
                break;
            case 3:
                useProgram(gl, alphaTexture ? "quadrangle2" : "quadrangle1");
                break;
            case 4:
                useProgram(gl, alphaTexture ? "particle02" : "particle01");
                break;
            case 5:
                useProgram(gl, alphaTexture ? "particle12" : "particle11");
                break;
            case 6:
                useProgram(gl, "quadrangle1");
                break;
            case 7:
                useProgram(gl, "shape");
                break;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Index 0 selects program type 4 and any other index selects type 5; all atlases share that
     * program.
     */
    public void drawBatch(final AdaEGL20 gl, ObjectList atlases, final int index, final boolean alphaTexture) {
        useProgramType(gl, index == 0 ? 4 : 5, alphaTexture);

        for (int i = 0; i < atlases.size(); i++) {
            drawParticles(gl, (DrawParams) atlases.get(i));
        }
    }

    public void drawOpaque(final AdaEGL20 gl, ObjectList atlases, final boolean beta, final boolean depthMask,
            final boolean alpha_test, final boolean alphaTexture) {
        // Always the skeleton program, which drawIndexed feeds with matrices and bone data.
        useProgramType(gl, 1, alphaTexture);

        // Back-face culling is on only for depth-masked draws and is switched off again at the
        // end.
        if (depthMask) {
            gl.glEnable(GL_CULL_FACE);
            gl.glCullFace(GL_BACK);
        }

        // With neither beta nor depthMask and a translucent current colour, a first pass writes
        // only the alpha channel and a second full pass follows, so each atlas is drawn twice.
        if (!beta && !depthMask && gl.getColor()[3] < 1.0f) {
            gl.glColorMask(false, false, false, true);
            for (int i = 0; i < atlases.size(); i++) {
                drawIndexed(gl, (DrawParams) atlases.get(i));
            }
            gl.glColorMask(true, true, true, true);
        }

        for (int i = 0; i < atlases.size(); i++) {
            drawIndexed(gl, (DrawParams) atlases.get(i));
        }

        if (depthMask) {
            gl.glDisable(GL_CULL_FACE);
        }
    }

    public void drawMesh(final AdaEGL20 gl, DrawParams atlas) {
        // Type 6 uses quadrangle1 whatever the flag, and texture unit 1 is left alone because
        // texture1 is 0.
        useProgramType(gl, 6, true);
        bindPositionBuffer(gl, atlas.positionBuffer, 2);
        bindTexCoordBuffer(gl, atlas.texCoordBuffer);
        // Draws non-indexed, so the element buffer is unbound and its cache cleared, which makes
        // the next indexed draw rebind.
        gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
        boundIndexBuffer = -1;
        bindTextures(gl, atlas.texture, 0);
        gl.checkStateApply();
        gl.glDrawArrays(GL_TRIANGLES, 0, atlas.count);
    }

    public void drawQuad(final AdaEGL20 gl, DrawParams atlas, final boolean alphaTexture) {
        useProgramType(gl, 3, alphaTexture);
        drawIndexedQuad(gl, atlas);
    }

    public void drawBuffer(final AdaEGL20 gl, final ByteBuffer buffer, int mode, final int first,
            final int count) {
        // Unbinding the array buffer makes the attribute pointer read from the client-side
        // ByteBuffer; the position cache is cleared so the next bindPositionBuffer rebinds a
        // buffer object.
        useProgramType(gl, 7, true);
        gl.glBindBuffer(GL_ARRAY_BUFFER, 0);
        gl.glVertexAttribPointer(positionAttrib, 2, GL_FLOAT, false, 0, buffer);
        boundPositionBuffer = -1;
        gl.glDrawArrays(mode, first, count);
    }

    public void useProgram(final AdaEGL20 gl, final String s) {
        // Switching to the name already in use costs no GL calls.
        if (currentProgram != null && currentProgram.equals(s)) {
            return;
        }

        currentProgram = s;
        // Programs are looked up by registered name; an unregistered name reaches the
        // EngineException below.
        Program program = (Program) programRegistry.get(s);
        if (program != null) {
            // A program id of 0 means the GL program has not been created yet, so it is built on
            // first use.
            if (program.program == 0) {
                gl.createProgram(program);
            }

            final int programHash = program.program;
            gl.setProgram(programHash);

            // Looks up with the reused key and inserts with a new ProgramKey, so the stored key is
            // never changed by later lookups.
            ProgramLocations locations = (ProgramLocations) programs.get(key.setHash(programHash));
            if (locations == null) {
                locations = new ProgramLocations(gl, programHash);
                programs.put(new ProgramKey(programHash), locations);
            }

            // Attribute and uniform locations differ between programs, so they are refreshed on
            // every switch.
            locations.applyTo(this);

            // Existing bindings were made against the previous program's attribute locations, so
            // every cache is cleared to force rebinding.
            boundTexture = -1;
            boundNormalBuffer = -1;
            boundBoneBuffer = -1;
            boundPositionBuffer = -1;
            boundTexCoordBuffer = -1;
            boundIndexBuffer = -1;
            return;
        }

        throw new EngineException(2, "Invalid program name " + getName() + ":" + s);
    }

    public void registerProgram(final String name, final String fragmentShader, final String vertexShader) {
        // Only records the sources; compilation waits for the first useProgram with this name.
        Program program = new Program(getName(), name, fragmentShader, vertexShader);
        programRegistry.put(name, program);
    }

    public void deleteAllPrograms(final AdaEGL20 egl) {
        for (ObjectHashMap.HashIterator iterator = programRegistry.valueIterator(); iterator.hasNext();) {
            final Program program = (Program) iterator.next();
            // Only programs that were actually created, with a non-zero id, are deleted.
            if (program.program != 0) {
                egl.deleteProgram(program);
            }
        }
    }

    protected void bindNormalBuffer(final AdaEGL20 gl, int buffer) {
        if (boundNormalBuffer != buffer) {
            gl.glBindBuffer(GL_ARRAY_BUFFER, buffer);
            gl.glVertexAttribPointer(normalAttrib, 3, GL_FLOAT, false, 0, 0);
            boundNormalBuffer = buffer;
        }
    }

    /**
     * The cache is checked against texture0 alone; texture1 goes to unit 1 only when texture0
     * changes and texture1 is non-zero.
     */
    protected void bindTextures(final AdaEGL20 gl, final int texture0, final int texture1) {
        if (boundTexture != texture0) {
            gl.glActiveTexture(GL_TEXTURE0);
            gl.bindTexture(GL_TEXTURE_2D, texture0);
            if (texture1 != 0) {
                gl.glActiveTexture(GL_TEXTURE1);
                gl.bindTexture(GL_TEXTURE_2D, texture1);
            }
            boundTexture = texture0;
        }
    }

    public void drawLightmapped(final AdaEGL20 gl, ObjectList atlases, final boolean beta, final boolean depthMask,
            final boolean alpha,
            final boolean alphaTexture) {
        // Selects the mesh program, which the lightmap branch below may replace.
        useProgramType(gl, 2, alphaTexture);

        // The polygon offset and the lightmap program apply only when beta, depthMask and alpha
        // are all set.
        final boolean bloomLighting = beta && depthMask && alpha;

        if (bloomLighting) {
            gl.glEnable(GL_POLYGON_OFFSET_FILL);
            // Negative factor and units move these fragments toward the viewer in depth.
            gl.glPolygonOffset(-0.25f, -5.0f);

            final float[] lightmapArgs = gl.getArg(3);
            // The threshold is the float machine epsilon (2^-23); slot 3 component 1 is knee - far
            // as written by setArg34Params, so lightmap is used only when that value is positive.
            if (lightmapArgs[1] >= 1.1920929E-7f) {
                useProgram(gl, "lightmap");
            }
        }

        if (depthMask) {
            gl.glEnable(GL_CULL_FACE);
            gl.glCullFace(GL_BACK);
        }

        // Same alpha-only pre-pass rule as in drawOpaque.
        if (!beta && !depthMask && gl.getColor()[3] < 1.0f) {
            gl.glColorMask(false, false, false, true);
            for (int i = 0; i < atlases.size(); i++) {
                drawIndexedBasic(gl, (DrawParams) atlases.get(i));
            }
            gl.glColorMask(true, true, true, true);
        }

        for (int i = 0; i < atlases.size(); i++) {
            drawIndexedBasic(gl, (DrawParams) atlases.get(i));
        }

        if (depthMask) {
            gl.glDisable(GL_CULL_FACE);
        }

        if (bloomLighting) {
            gl.glDisable(GL_POLYGON_OFFSET_FILL);
        }
    }

    protected void drawIndexed(final AdaEGL20 gl, DrawParams atlas) {
        // Uploads this atlas's matrices and skeleton map on every draw, since these uniforms are
        // not cached.
        gl.glUniformMatrix4fv(skeletonUniform, atlas.matrixCount, false, atlas.matrices, 0);
        gl.glUniform1iv(skeletonMapUniform, atlas.skeletonMapCount, atlas.skeletonMap, 0);

        bindPositionBuffer(gl, atlas.positionBuffer, 3);
        bindTexCoordBuffer(gl, atlas.texCoordBuffer);

        // Bone data is 4 floats per vertex and is cached like the other vertex buffers.
        if (boundBoneBuffer != atlas.boneBuffer) {
            gl.glBindBuffer(GL_ARRAY_BUFFER, atlas.boneBuffer);
            gl.glVertexAttribPointer(boneAttrib, 4, GL_FLOAT, false, 0, 0);
            boundBoneBuffer = atlas.boneBuffer;
        }

        bindIndexBuffer(gl, atlas.indexBuffer);
        bindTextures(gl, atlas.texture, atlas.texture2);
        gl.checkStateApply();
        // count unsigned-short indices are read starting at byte offset indexOffset of the bound
        // element buffer.
        gl.glDrawElements(GL_TRIANGLES, atlas.count, GL_UNSIGNED_SHORT, atlas.indexOffset);
    }

    public void reset() {
        currentProgram = "";
    }

    protected void bindTexCoordBuffer(final AdaEGL20 gl, int buffer) {
        if (boundTexCoordBuffer != buffer) {
            gl.glBindBuffer(GL_ARRAY_BUFFER, buffer);
            gl.glVertexAttribPointer(texCoordAttrib, 2, GL_FLOAT, false, 0, 0);
            boundTexCoordBuffer = buffer;
        }
    }

    /**
     * Same as drawIndexed without the skeleton uniforms or the bone attribute.
     */
    protected void drawIndexedBasic(final AdaEGL20 gl, DrawParams atlas) {
        bindPositionBuffer(gl, atlas.positionBuffer, 3);
        bindTexCoordBuffer(gl, atlas.texCoordBuffer);
        bindIndexBuffer(gl, atlas.indexBuffer);
        bindTextures(gl, atlas.texture, atlas.texture2);
        gl.checkStateApply();
        gl.glDrawElements(GL_TRIANGLES, atlas.count, GL_UNSIGNED_SHORT, atlas.indexOffset);
    }

    protected void bindIndexBuffer(final AdaEGL20 gl, int buffer) {
        if (boundIndexBuffer != buffer) {
            gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, buffer);
            boundIndexBuffer = buffer;
        }
    }

    protected void drawIndexedQuad(final AdaEGL20 gl, DrawParams atlas) {
        bindPositionBuffer(gl, atlas.positionBuffer, 2);
        bindTexCoordBuffer(gl, atlas.texCoordBuffer);
        bindIndexBuffer(gl, atlas.indexBuffer);

        bindTextures(gl, atlas.texture, atlas.texture2);
        gl.checkStateApply();
        // A fan of four indices draws one quad as two triangles.
        gl.glDrawElements(GL_TRIANGLE_FAN, 4, GL_UNSIGNED_SHORT, atlas.indexOffset);
    }

    protected void drawParticles(final AdaEGL20 gl, DrawParams atlas) {
        // Each particle takes two vec4 uniforms and six vertices. For example, 10 particles upload
        // 20 vec4s (80 floats) and draw 60 vertices as 20 triangles.
        gl.glUniform4fv(particleUniform, atlas.particleCount * 2, atlas.particleData, 0);
        bindPositionBuffer(gl, atlas.positionBuffer, 3);
        bindTexCoordBuffer(gl, atlas.texCoordBuffer);
        bindTextures(gl, atlas.texture, atlas.texture2);
        gl.checkStateApply();
        gl.glDrawArrays(GL_TRIANGLES, 0, atlas.particleCount * 6);
    }

    /**
     * Map key that wraps a GL program id; equality and hash are the id alone.
     */
    private static class ProgramKey {
        public int hash;

        public ProgramKey(int hash) {
            this.hash = hash;
        }

        public ProgramKey setHash(final int h) {
            this.hash = h;
            return this;
        }

        @Override
        public boolean equals(final Object object) {
            return ((ProgramKey) object).hash == this.hash;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Holds the locations that one program queries once, when it is first selected.
     */
    private class ProgramLocations {
        public int skeletonMapLoc;
        public int skeletonLoc;
        public int particleLoc;
        public int cameraEyeLoc;
        public int positionAttr;
        public int normalAttr;
        public int texCoordAttr;
        public int boneAttr;

        public ProgramLocations(final AdaEGL20 gl, final int program) {
            skeletonMapLoc = gl.glGetUniformLocation(program, "uni_SkeletonMap");
            skeletonLoc = gl.glGetUniformLocation(program, "uni_Skeleton");
            particleLoc = gl.glGetUniformLocation(program, "uni_Particle");
            cameraEyeLoc = gl.glGetUniformLocation(program, "uni_CameraEye");
            this.positionAttr = gl.glGetAttribLocation(program, "att_Position");
            // -1 means the shader lacks the attribute; each found attribute array is enabled only
            // here, when the locations are first read.
            if (this.positionAttr != -1) {
                gl.glEnableVertexAttribArray(this.positionAttr);
            }
            this.normalAttr = gl.glGetAttribLocation(program, "att_Normal");
            if (this.normalAttr != -1) {
                gl.glEnableVertexAttribArray(this.normalAttr);
            }
            this.texCoordAttr = gl.glGetAttribLocation(program, "att_Texture");
            if (this.texCoordAttr != -1) {
                gl.glEnableVertexAttribArray(this.texCoordAttr);
            }
            this.boneAttr = gl.glGetAttribLocation(program, "att_Bone");
            if (this.boneAttr != -1) {
                gl.glEnableVertexAttribArray(this.boneAttr);
            }
        }

        /**
         * Copies the cached locations into the renderer fields that the bind and draw helpers use.
         */
        public void applyTo(final Renderer renderer) {
            renderer.skeletonMapUniform = skeletonMapLoc;
            renderer.skeletonUniform = skeletonLoc;
            renderer.particleUniform = particleLoc;
            renderer.cameraEyeUniform = cameraEyeLoc;
            renderer.positionAttrib = positionAttr;
            renderer.normalAttrib = normalAttr;
            renderer.texCoordAttrib = texCoordAttr;
            renderer.boneAttrib = boneAttr;
        }
    }

}
