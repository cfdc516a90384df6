/*
 * Records drawing calls into pooled command objects during a frame and replays them through the GL
 * adapter when render() runs. reset() rewinds the pools and gives each of six layers a root space
 * named default; the opcode methods then append Commands to the selected RenderSpace, while the
 * enqueue methods that take an AdaEGL20 snapshot the current GL state into RenderCommands on the
 * current queue. render() walks the layers in pairs, replaying each even layer with depth writes
 * and each odd layer as a blended orthographic overlay, and each effect scope's RenderCommands are
 * sorted and drawn when the scope closes. invoke() lets a script record into a temporary space
 * that is replayed at once and then rewound.
 */
package engine;

import adapter.AdaEGL20;

import android.opengl.GLES20;

import common.BufferUtils;
import common.ElementComparator;
import common.ObjectHashMap;
import common.ObjectList;
import engine.detail.Command;
import engine.detail.JsValue;
import engine.detail.MatrixBuffer;
import engine.detail.Mesh;
import engine.detail.Renderer;
import engine.detail.Color;
import ext.Frustum;
import ext.Matrix;
import ext.Vector3;
import extend.AnimatedSprite;
import extend.CompositeAnimator;
import extend.ButtonWidget;
import extend.NavMesh;
import extend.PickTarget;
import extend.ShapeRenderer;
import extend.SpriteAnimator;
import extend.TextBlock;
import extend.TransformOutput;

/**
 * Deferred render queue.
 *
 * All commands, spaces and queues are pre-allocated pools; reset() rewinds them
 * and render() replays the enqueued commands layer by layer.
 */
public final class RenderQueue {
   // ── scalar state ─────────────────────────────────────────────────────────
   private static int stackDepth;
   /**
    * Next free slot in commandPool; reset() sets it to 0 and invoke() restores it after a nested
    * recording.
    */
   private static int commandCount;
   /**
    * Next free list in batchPool; each RenderSpace.init() takes one, and so does each 64-command
    * overflow in addCommand().
    */
   private static int batchIndex;
   /**
    * Next free TransformOutput in effects, handed out on demand by RenderSpace.getEffect().
    */
   private static int effectIndex;
   /**
    * Next free RenderSpace in spaces, used by both addSpace() and invoke().
    */
   private static int spacePoolIndex;
   /**
    * Next free Matrix in matrixPool for ensureMatrix(); resetPools() sets it to 0 each render().
    */
   private static int matrixIndex;
   /**
    * Count of spaceQueues in use: slot 0 is the base queue taken in resetPools(), and each open
    * effect scope takes the next slot.
    */
   private static int spaceDepth;
   private static int poolIndex;
   /**
    * Nesting level of invoke(); also picks the temporary space name from invokeNames.
    */
   private static int invokeDepth;
   /**
    * Last layer index replayed by opcode 81, read back through peekLayerIndex().
    */
   private static int layerIndex;
   private static boolean drawingOpaque;
   private static boolean drawingOverlay;
   /**
    * True while an invoke() is running; it makes RenderSpace.execute skip its matrix push and pop
    * and makes opcode 6 do nothing.
    */
   private static boolean rendering;
   /**
    * Set by saveViewMatrix() and cleared before opcodes 50 and 65, so those cases know whether to
    * restore savedMatrix afterwards.
    */
   private static boolean viewMatrixSaved;

   // ── object / array references ────────────────────────────────────────────
   private static ScriptThread currentListener;
   /**
    * Non-null only during the outermost invoke(); getSavedMatrix() and saveViewMatrix() depend on
    * it.
    */
   private static AdaEGL20 currentEgl;
   /**
    * Set by render() for its duration; invoke() and opcode 100 call through it.
    */
   private static HostFunctions renderer;
   private static RenderSpace currentSpace;
   /**
    * Where RenderCommands are appended: the base queue, or the queue of the innermost open effect
    * scope.
    */
   private static ObjectList currentQueue;
   /**
    * Rebuilt from the projection matrix each time a space executes; checkVisible() tests against
    * it.
    */
   private static Frustum frustum;
   private static Matrix savedMatrix;
   private static Color clearColor;
   private static Color blendColor;
   private static Vector3 center;
   private static float[] whiteColor;
   /**
    * x, y, width and height of the last mask rectangle after mapping by the view-model matrix,
    * filled by setClipRect().
    */
   private static float[] clipRect;
   private static String shaderName;
   private static String tag;
   private static String[] invokeNames;
   /**
    * Int stack for pushValue()/peekValue(); its top is copied into every RenderCommand at capture.
    */
   private static int[] stack;
   private static JsValue[] invokeArgs;
   private static Command[] commandPool;
   private static ObjectList[] spaceQueues;
   private static RenderCommand[] renderCommands;
   private static ObjectList[] batchPool;
   private static RenderSpace[] spaces;
   private static TransformOutput[] effects;
   /**
    * One list of RenderSpaces per depth; entry 0 of each is the root created by reset(), and
    * children entered at that depth follow it.
    */
   private static ObjectList[] layers;
   /**
    * Per depth, maps a space name to the view-model matrix in effect when its parent's replay
    * reached the enterSpace() point.
    */
   private static ObjectHashMap[] matrixMaps;
   private static Matrix[] matrixPool;
   private static ElementComparator comparator;

   // ── inner types ───────────────────────────────────────────────────────────
   public static class RenderSpace {
      public String name;
      public TransformOutput effect;
      public RenderSpace parent;
      /**
       * Layer index; a child always shares it with its parent because addSpace() rejects a
       * mismatch.
       */
      public int depth;
      /**
       * Capture queue of this space's effect scope, valid between beginScope and endScope.
       */
      public ObjectList queue;
      public ObjectList batches = new ObjectList();
      /**
       * Queue that was current before beginScope, restored by endScope.
       */
      public ObjectList previousQueue;
      public ObjectList commandBatch;

      /**
       * Opens a scope only for the outermost space with an effect: a space whose ancestor already
       * has one keeps drawing into that ancestor's queue. The queue comes from spaceQueues by
       * spaceDepth, so no more than seven scopes can be open at once beside the base queue.
       */
      private void beginScope(AdaEGL20 egl) {
         if (effect != null && findEffect() == null) {
            queue = spaceQueues[spaceDepth++];
            queue.truncate();   // reuse
            previousQueue = currentQueue;
            currentQueue = queue;
            // The effect is started after currentQueue is switched, so everything captured from
            // here on lands in this scope's queue.
            effect.begin(egl);
         }
      }

      /**
       * Takes the next pooled list, so batchPool's 64 lists bound the batches of all spaces
       * between reset() calls, apart from those invoke() gives back.
       */
      private void newBatch() {
         commandBatch = batchPool[batchIndex++];
         commandBatch.clear();
         batches.add(commandBatch);
      }

      /**
       * Repeats beginScope's test, so only a space that opened a scope closes one: its queue is
       * sorted and drawn before the parent queue becomes current again.
       */
      private void endScope(AdaEGL20 egl) {
         if (effect != null && findEffect() == null) {
            if (queue.size() > 0) renderSpace(egl, queue);
            spaceDepth--;
            currentQueue = previousQueue;
         }
      }

      /**
       * Returns the nearest ancestor's effect, or null when no ancestor has one; this space's own
       * effect is not considered.
       */
      private TransformOutput findEffect() {
         for (RenderSpace s = parent; s != null; s = s.parent) {
            TransformOutput e = s.effect;
            if (e != null) return e;
         }
         return null;
      }

      /**
       * Assigns a pooled effect on first call, but only at even depths; at odd depths the result
       * is null, since init() clears the field and only this method sets it. render() draws even
       * layers in the depth-writing first half of each pair.
       */
      public TransformOutput getEffect() {
         if (effect == null && depth % 2 == 0) {
            effect = effects[effectIndex++];
            effect.reset();
         }
         return effect;
      }

      /**
       * Clears batches and effect and opens a fresh first batch, so addCommand() can rely on
       * commandBatch being non-null.
       */
      public void init(int depth, RenderSpace parent, String name) {
         this.parent = parent;
         this.depth = depth;
         this.name = name;
         this.batches.clear();
         this.effect = null;
         newBatch();
      }

      /**
       * Example: the 65th command after init() opens a second batch and becomes its first entry.
       */
      public void addCommand(Command cmd) {
         if (commandBatch.size() >= 64) newBatch();
         commandBatch.add(cmd);
      }

      /**
       * Replays this space, then recursively each entry of spaces whose parent is this one, so
       * children draw after all of the parent's batches and inside its effect scope. A child's
       * view matrix comes from matrixMaps, filled by opcode 95 while the parent's batches run.
       * Passing null, as invoke() does, skips children.
       */
      public void execute(AdaEGL20 egl, ObjectList spaces) {
         // Inside invoke() the caller's matrix stack is left alone; only a top-level replay wraps
         // each space in a push and pop.
         if (!isRendering()) egl.pushMatrix();
         Matrix viewMatrix = (Matrix) matrixMaps[depth].get(name);
         // Null for a root or for a space not entered this frame, in which case the inherited
         // matrix stays in effect.
         if (viewMatrix != null) egl.setViewModelMatrix(viewMatrix);
         beginScope(egl);
         // Rebuilt after beginScope so checkVisible() tests this space's draws against the current
         // projection.
         frustum.fromMatrix(egl.getProjectionMatrix());
         for (int i = 0; i < batches.size(); i++) {
            executeQueue(egl, (ObjectList) batches.get(i));
         }
         if (spaces != null) {
            for (int i = 0; i < spaces.size(); i++) {
               RenderSpace s = (RenderSpace) spaces.get(i);
               if (s.parent == this) s.execute(egl, spaces);
            }
         }
         endScope(egl);
         if (!isRendering()) egl.popMatrix();
      }
   }

   /**
    * A snapshot of GL state plus one deferred draw call, taken at enqueue time and drawn later by
    * renderSpace() in sorted order; kind selects the target type and which argument fields are
    * used.
    */
   public static class RenderCommand {
      public ScriptThread listener;
      public String shaderName;
      public Vector3 centerSnapshot = new Vector3();
      public Matrix viewMatrix = new Matrix();
      public float[] colorSnapshot = new float[4];
      public float[] offsetSnapshot = new float[2];
      /**
       * 1 when top render was off at capture, 0 when it was on.
       */
      public int notTopRender;
      public int stackValue;
      public boolean addBlend;
      public int kind;
      public Object target;
      public Object arg;
      public int intArg1;
      public int intArg2;
      public Object nameArg;
      /**
       * Caches of the add-blend flag and center last sent to GL by execute(), shared by all
       * commands; resetCenter() has to run whenever GL is put back to add-blend off and center
       * (0,0), or the caches stop matching GL.
       */
      public static boolean addBlendEnabled;
      public static Vector3 lastCenter = new Vector3();

      public static void resetCenter() {
         lastCenter.set(0.0F, 0.0F, 0.0F);
         addBlendEnabled = false;
      }

      /**
       * Copies values instead of keeping egl's arrays and matrices, since those keep changing
       * before the replay.
       */
      public void capture(AdaEGL20 egl) {
         shaderName = RenderQueue.shaderName;
         centerSnapshot.set(center);
         viewMatrix.fromMatrix(egl.getViewModelMatrix());
         float[] color = egl.getColor();
         colorSnapshot[0] = color[0];
         colorSnapshot[1] = color[1];
         colorSnapshot[2] = color[2];
         colorSnapshot[3] = color[3];
         notTopRender = !egl.isTopRender() ? 1 : 0;
         // Top of the int stack at capture; 0 when nothing has been pushed.
         stackValue = peekValue();
         addBlend = egl.isAddBlend();
         float[] offset = Renderer.getArg1(egl);
         offsetSnapshot[0] = offset[0];
         offsetSnapshot[1] = offset[1];
         listener = RenderQueue.currentListener;
      }

      /**
       * Negates the second column of the matrix (m01, m11, m21), mirroring local y; the enqueue
       * methods for kinds 3 to 6 call it right after capture, those for kinds 1 and 2 do not.
       */
      public void flipY() {
         viewMatrix.m01 = -viewMatrix.m01;
         viewMatrix.m11 = -viewMatrix.m11;
         viewMatrix.m21 = -viewMatrix.m21;
      }

      /**
       * Restores the snapshot, draws, then undoes what the next command would not reset: top
       * render goes back off and a non-zero offset back to (0,0). Center and add blend are sent
       * only when they differ from the static caches.
       */
      public void execute(AdaEGL20 egl) {
         ShaderManager.useShader(shaderName);
         // Only x and y are compared; the snapshot's z is ignored.
         boolean centerChanged = centerSnapshot.x != lastCenter.x || centerSnapshot.y != lastCenter.y;
         if (centerChanged) {
            lastCenter.x = centerSnapshot.x;
            lastCenter.y = centerSnapshot.y;
            egl.setCenter(centerSnapshot.x, centerSnapshot.y);
         }
         egl.setViewModelMatrix(viewMatrix);
         egl.setColor(colorSnapshot);
         boolean hasOffset = offsetSnapshot[0] != 0.0F || offsetSnapshot[1] != 0.0F;
         if (hasOffset) Renderer.setArg1Vec2(egl, offsetSnapshot[0], offsetSnapshot[1]);
         if (addBlend != addBlendEnabled) {
            egl.setAddBlend(addBlend);
            addBlendEnabled = addBlend;
         }
         // Top render was on at capture, so it is forced on for this draw and turned off
         // afterwards.
         if (notTopRender == 0) egl.setTopRender(true);
         currentListener = listener;
         switch (kind) {
            case 0:
               ((CompositeSprite) target).drawState(egl, intArg1, intArg2, (ObjectList) arg);
               break;
            case 1:
               ((RenderContext) target).render(egl, intArg1);
               break;
            case 2:
               // Opaque meshes write depth only during their own draw; the mask is switched off
               // again to match the state renderSpace() sets.
               boolean opaque = !((Mesh) target).isTranslucent();
               if (opaque) egl.glDepthMask(true);
               ((Mesh) target).drawMesh(egl, (MatrixBuffer) arg, (String[]) nameArg, false);
               if (opaque) egl.glDepthMask(false);
               break;
            case 3:
               // Marks this draw as overlay, so checkVisible() skips culling and getSavedMatrix()
               // reads the view-model matrix while it runs.
               drawingOverlay = true;
               ((Animation) target).draw(egl, intArg1, intArg2, (ObjectList) arg);
               drawingOverlay = false;
               break;
            case 4:
               ((SpriteImage) target).drawFrames(egl, intArg1);
               break;
            case 5: {
               BitmapFont font = (BitmapFont) target;
               // The font state saved at enqueue time is restored so the text uses the settings it
               // had then, not the font's current ones.
               font.restoreState((byte[]) arg);
               font.drawString(egl, (String) nameArg);
               break;
            }
            case 6: {
               BitmapFont font = (BitmapFont) target;
               font.restoreState((byte[]) arg);
               font.drawCode(egl, intArg1);
               break;
            }
         }
         // Drops the reference so the pooled command does not keep the listener alive.
         listener = null;
         if (notTopRender == 0) egl.setTopRender(false);
         if (hasOffset) Renderer.setArg1Vec2(egl, 0.0F, 0.0F);
      }
   }

   // ── static initialiser ───────────────────────────────────────────────────
   static {
      whiteColor = new float[]{1.0F, 1.0F, 1.0F, 1.0F};

      int i;
      // Pool sizes fix per-frame capacity: 2048 Commands, 512 RenderCommands, 8 space queues, 64
      // batches, 64 spaces, 64 effects and 64 recorded matrices; none of them grows.
      commandPool = new Command[2048];
      for (i = 0; i < commandPool.length; i++)
         commandPool[i] = new Command();
      // Reports an estimated byte cost per element to MemoryBudget for each pool.
      MemoryBudget.reserve(commandPool.length * 64);

      renderCommands = new RenderCommand[512];
      for (i = 0; i < renderCommands.length; i++)
         renderCommands[i] = new RenderCommand();
      MemoryBudget.reserve(renderCommands.length * 256);

      spaceQueues = new ObjectList[8];
      for (i = 0; i < spaceQueues.length; i++)
         spaceQueues[i] = new ObjectList();
      MemoryBudget.reserve(spaceQueues.length * 512);

      batchPool = new ObjectList[64];
      for (i = 0; i < batchPool.length; i++)
         batchPool[i] = new ObjectList();
      MemoryBudget.reserve(batchPool.length * 256);

      spaces = new RenderSpace[64];
      for (i = 0; i < spaces.length; i++)
         spaces[i] = new RenderSpace();
      MemoryBudget.reserve(batchPool.length * 512);

      effects = new TransformOutput[64];
      for (i = 0; i < effects.length; i++)
         effects[i] = new TransformOutput();
      MemoryBudget.reserve(batchPool.length * 128);

      frustum = new Frustum();

      // Six layers, drawn by render() as three pairs.
      layers = new ObjectList[6];
      for (i = 0; i < layers.length; i++)
         layers[i] = new ObjectList();

      matrixMaps = new ObjectHashMap[6];
      for (i = 0; i < matrixMaps.length; i++)
         matrixMaps[i] = new ObjectHashMap();

      matrixPool = new Matrix[64];
      for (i = 0; i < matrixPool.length; i++)
         matrixPool[i] = new Matrix();
      MemoryBudget.reserve(matrixPool.length * 16 * 5);

      stack = new int[64];
      comparator = new DrawOrderComparator();
      // One reusable argument slot, refilled by each invoke().
      invokeArgs = new JsValue[]{new JsValue()};
      // invoke() uses invoke1 to invoke6; invoke0 is never handed out because invokeDepth is
      // incremented before indexing.
      invokeNames = new String[7];
      for (i = 0; i < invokeNames.length; i++)
         invokeNames[i] = "invoke" + i;
      savedMatrix = new Matrix();
      viewMatrixSaved = false;
      clearColor = new Color(0, 0, 0, 1);
      center = new Vector3();
      blendColor = new Color();
      clipRect = new float[4];
   }

   // ── private helpers ───────────────────────────────────────────────────────

   /**
    * Resets the per-frame matrix maps and space queues at the start of render().
    */
   private static void resetPools() {
      // Recorded view matrices are per frame, so each render() starts with empty maps and a
      // rewound matrix pool.
      for (int i = 0; i < matrixMaps.length; i++) matrixMaps[i].clear();
      spaceDepth = 0;
      matrixIndex = 0;
      // Queue 0 becomes the base target for captured render commands when no effect scope is open;
      // each pass replays it at its end.
      currentQueue = spaceQueues[spaceDepth++];
   }

   public static TransformOutput getEffect() {
      return currentSpace.getEffect();
   }

   /**
    * Pre-increments, so slot 0 is never written and peekValue() at depth 0 reads 0; depths 1 to 63
    * fit in the 64-slot array.
    */
   public static void pushValue(int value) {
      stack[++stackDepth] = value;
   }

   public static void popValue() {
      --stackDepth;
   }

   public static int peekValue() {
      return stack[stackDepth];
   }

   /**
    * Like every opcode method below, takes the next pooled Command without a bounds check and
    * appends it to the selected space; executeQueue() turns opcode 21 into pushMatrix at replay.
    * Fields not set here keep values from the command's earlier use.
    */
   public static void enqueuePushMatrix() {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 21;
      currentSpace.addCommand(cmd);
   }

   public static void enqueuePopMatrix() {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 22;
      currentSpace.addCommand(cmd);
   }

   /**
    * Opcode 94 lets NavMesh read the matrices in effect at this point of the replay.
    */
   public static void enqueueNavMeshCapture() {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 94;
      currentSpace.addCommand(cmd);
   }

   public static void enqueueDefineMask() {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 2;
      currentSpace.addCommand(cmd);
   }

   public static void enqueueStartMask() {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 3;
      currentSpace.addCommand(cmd);
   }

   public static void enqueueStopMask() {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 4;
      currentSpace.addCommand(cmd);
   }

   /**
    * wholeUnits false sets arg4 = 1, and replay multiplies by 1/25600, so 25600 gives scale 1.0;
    * with wholeUnits true the factor is 0.01, so 100 gives 1.0.
    */
   public static void addScale(int x, int y, int z, boolean wholeUnits) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 25;
      cmd.arg1 = x;
      cmd.arg2 = y;
      cmd.arg3 = z;
      cmd.arg4 = !wholeUnits ? 1 : 0;
      currentSpace.addCommand(cmd);
   }

   /**
    * With wholeUnits false the values are divided by 256 at replay (512 becomes 2.0); with true
    * they are used as is.
    */
   public static void addTranslate(int x, int y, int z, boolean wholeUnits) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 23;
      cmd.arg1 = x;
      cmd.arg2 = y;
      cmd.arg3 = z;
      cmd.arg4 = !wholeUnits ? 1 : 0;
      currentSpace.addCommand(cmd);
   }

   /**
    * Only the angle is divided by 256 when wholeUnits is false; the axis components reach rotate()
    * unscaled in both cases.
    */
   public static void addRotate(int angle, int x, int y, int z, boolean wholeUnits) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 24;
      cmd.arg1 = angle;
      cmd.arg2 = x;
      cmd.arg3 = y;
      cmd.arg4 = z;
      cmd.arg5 = !wholeUnits ? 1 : 0;
      currentSpace.addCommand(cmd);
   }

   /**
    * At replay, a width and height both non-negative define a stencil mask from this rectangle and
    * start it, so even a zero size masks; a negative one stops masking instead.
    */
   public static void addMaskRect(int x, int y, int width, int height) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 5;
      cmd.arg1 = x;
      cmd.arg2 = y;
      cmd.arg3 = width;
      cmd.arg4 = height;
      currentSpace.addCommand(cmd);
   }

   /**
    * filled selects GL_TRIANGLE_FAN at replay, otherwise GL_LINE_LOOP.
    */
   public static void addRect(int x, int y, int width, int height, boolean filled) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 10;
      cmd.arg1 = x;
      cmd.arg2 = y;
      cmd.arg3 = width;
      cmd.arg4 = height;
      cmd.arg5 = filled ? 1 : 0;
      currentSpace.addCommand(cmd);
   }

   /**
    * filled selects GL_TRIANGLE_FAN at replay, otherwise GL_LINE_STRIP.
    */
   public static void addArc(int x, int y, int radius, int begin, int sweep, boolean filled) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 11;
      cmd.arg1 = x;
      cmd.arg2 = y;
      cmd.arg3 = radius;
      cmd.arg4 = begin;
      cmd.arg5 = sweep;
      cmd.arg6 = filled ? 1 : 0;
      currentSpace.addCommand(cmd);
   }

   /**
    * Replay sets state on the shared BitmapFont instance, which affects opcodes 41 and 42 that
    * follow in the same stream.
    */
   public static void setFontState(int size, int textColor, int shadowColor, int shadow) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 40;
      cmd.arg1 = size;
      cmd.arg2 = textColor;
      cmd.arg3 = shadowColor;
      cmd.arg4 = shadow;
      currentSpace.addCommand(cmd);
   }

   public static void enqueueLayerText(SpriteImage target, String text, int spacing, int x, int y, int align) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 31;
      cmd.target = target;
      cmd.extra = text;
      cmd.arg1 = spacing;
      cmd.arg2 = x;
      cmd.arg3 = y;
      cmd.arg4 = align;
      currentSpace.addCommand(cmd);
   }

   public static void enqueueLayerNumber(SpriteImage target, int value, int showSign, int spacing, int x, int y, int align) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 30;
      cmd.target = target;
      cmd.arg1 = value;
      cmd.arg2 = showSign;
      cmd.arg3 = spacing;
      cmd.arg4 = x;
      cmd.arg5 = y;
      cmd.arg6 = align;
      currentSpace.addCommand(cmd);
   }

   public static void enqueueLayer(SpriteImage target, int frameIndex, int x, int y) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 32;
      cmd.target = target;
      cmd.arg1 = frameIndex;
      cmd.arg2 = x;
      cmd.arg3 = y;
      currentSpace.addCommand(cmd);
   }

   /**
    * Unlike the opcode methods, snapshots GL state now and appends to the current queue, to be
    * drawn sorted when its scope or pass ends; once 512 RenderCommands are in use in the current
    * pass pair the call is dropped without notice.
    */
   public static void enqueueLayerCommand(AdaEGL20 egl, SpriteImage target, int frameIndex) {
      if (poolIndex >= 512) return;
      RenderCommand cmd = renderCommands[poolIndex++];
      cmd.capture(egl);
      cmd.flipY();
      cmd.kind = 4;
      cmd.target = target;
      cmd.intArg1 = frameIndex;
      currentQueue.add(cmd);
   }

   /**
    * Opcode 100 hands the whole Command to the renderer's drawCustom(), which alone reads name,
    * data and the seven ints.
    */
   public static void enqueueCustom(String name, Object data, int a, int b, int c, int d, int e, int f, int g) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 100;
      cmd.target = name;
      cmd.extra = data;
      cmd.arg1 = a;
      cmd.arg2 = b;
      cmd.arg3 = c;
      cmd.arg4 = d;
      cmd.arg5 = e;
      cmd.arg6 = f;
      cmd.arg7 = g;
      currentSpace.addCommand(cmd);
   }

   public static void enqueuePass(RenderContext target, int x, int y, int width, int height) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 70;
      cmd.target = target;
      cmd.arg1 = x;
      cmd.arg2 = y;
      cmd.arg3 = width;
      cmd.arg4 = height;
      currentSpace.addCommand(cmd);
   }

   /**
    * Kind 1 is not flipped, unlike the sprite, animation and text kinds.
    */
   public static void enqueuePassCommand(AdaEGL20 egl, RenderContext target, int frameIndex) {
      if (poolIndex >= 512) return;
      RenderCommand cmd = renderCommands[poolIndex++];
      cmd.capture(egl);
      cmd.kind = 1;
      cmd.target = target;
      cmd.intArg1 = frameIndex;
      currentQueue.add(cmd);
   }

   /**
    * alpha is a percentage: 50 becomes 0.5 at replay, and the current rgb is kept.
    */
   public static void setAlpha(int alpha) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 28;
      cmd.arg1 = alpha;
      currentSpace.addCommand(cmd);
   }

   public static void setColorMask(boolean color, boolean alpha) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 92;
      cmd.arg1 = color ? 1 : 0;
      cmd.arg2 = alpha ? 1 : 0;
      currentSpace.addCommand(cmd);
   }

   /**
    * The buffer and names are kept by reference and read only when the command draws.
    */
   public static void enqueueMesh(AdaEGL20 egl, Mesh target, MatrixBuffer buffer, String[] names) {
      if (poolIndex >= 512) return;
      RenderCommand cmd = renderCommands[poolIndex++];
      cmd.capture(egl);
      cmd.kind = 2;
      cmd.target = target;
      cmd.arg = buffer;
      cmd.nameArg = names;
      currentQueue.add(cmd);
   }

   public static void enqueueAnimation(AdaEGL20 egl, Animation target, int frameIndex, int flags, ObjectList bounds) {
      if (poolIndex >= 512) return;
      RenderCommand cmd = renderCommands[poolIndex++];
      cmd.capture(egl);
      cmd.flipY();
      cmd.kind = 3;
      cmd.target = target;
      cmd.arg = bounds;
      cmd.intArg1 = frameIndex;
      cmd.intArg2 = flags;
      currentQueue.add(cmd);
   }

   /**
    * The saveState() snapshot keeps later font changes out of this entry.
    */
   public static void enqueueTextCode(AdaEGL20 egl, BitmapFont font, int code) {
      if (poolIndex >= 512) return;
      RenderCommand cmd = renderCommands[poolIndex++];
      cmd.capture(egl);
      cmd.flipY();
      cmd.kind = 6;
      cmd.target = font;
      cmd.arg = font.saveState();
      cmd.intArg1 = code;
      currentQueue.add(cmd);
   }

   public static void enqueueTextString(AdaEGL20 egl, BitmapFont font, String text) {
      if (poolIndex >= 512) return;
      RenderCommand cmd = renderCommands[poolIndex++];
      cmd.capture(egl);
      cmd.flipY();
      cmd.kind = 5;
      cmd.target = font;
      cmd.arg = font.saveState();
      cmd.nameArg = text;
      currentQueue.add(cmd);
   }

   /**
    * points is read at replay, not copied; filled draws GL_TRIANGLES, otherwise GL_LINE_LOOP.
    */
   public static void addPolyline(ObjectList points, boolean filled) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 13;
      cmd.target = points;
      cmd.arg1 = filled ? 1 : 0;
      currentSpace.addCommand(cmd);
   }

   public static void addLine(int x1, int y1, int x2, int y2) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 12;
      cmd.arg1 = x1;
      cmd.arg2 = y1;
      cmd.arg3 = x2;
      cmd.arg4 = y2;
      currentSpace.addCommand(cmd);
   }

   public static void enqueueAnimatedSprite(AnimatedSprite target, int a, int b, int c, int d, int e, int f, int g, int h) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 60;
      cmd.target = target;
      cmd.arg1 = a;
      cmd.arg2 = b;
      cmd.arg3 = c;
      cmd.arg4 = d;
      cmd.arg5 = e;
      cmd.arg6 = f;
      cmd.arg7 = g;
      cmd.arg8 = h;
      currentSpace.addCommand(cmd);
   }

   public static void enqueueButton(ButtonWidget target, int x, int y) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 51;
      cmd.target = target;
      cmd.arg1 = x;
      cmd.arg2 = y;
      currentSpace.addCommand(cmd);
   }

   public static void enqueuePickTarget(PickTarget target, int x, int y, int z) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 93;
      cmd.target = target;
      cmd.arg1 = x;
      cmd.arg2 = y;
      cmd.arg3 = z;
      currentSpace.addCommand(cmd);
   }

   public static void enqueueSpriteAnimator(SpriteAnimator target, int a, int b, int c, int d) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 50;
      cmd.target = target;
      cmd.arg1 = a;
      cmd.arg2 = b;
      cmd.arg3 = c;
      cmd.arg4 = d;
      currentSpace.addCommand(cmd);
   }

   public static void enqueueCompositeAnimator(CompositeAnimator target, int a, int b, int c, int d, int e) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 65;
      cmd.target = target;
      cmd.arg1 = a;
      cmd.arg2 = b;
      cmd.arg3 = c;
      cmd.arg4 = d;
      cmd.arg5 = e;
      currentSpace.addCommand(cmd);
   }

   public static void enqueueTextBlock(TextBlock target, int start, int count, int x, int y) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 43;
      cmd.target = target;
      cmd.arg1 = start;
      cmd.arg2 = count;
      cmd.arg3 = x;
      cmd.arg4 = y;
      currentSpace.addCommand(cmd);
   }

   public static void enqueueCode(int code, int x, int y, int align) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 42;
      cmd.arg1 = code;
      cmd.arg2 = x;
      cmd.arg3 = y;
      cmd.arg4 = align;
      currentSpace.addCommand(cmd);
   }

   public static void enqueueText(String text, int x, int y, int align) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 41;
      cmd.target = text;
      cmd.arg1 = x;
      cmd.arg2 = y;
      cmd.arg3 = align;
      currentSpace.addCommand(cmd);
   }

   /**
    * Records opcode 95 at this point of the parent's stream and creates the child at the same
    * depth; when replay reaches opcode 95 the view-model matrix then in effect is stored for the
    * child, which execute() applies before the child's commands. Throws if the name is already
    * used at this depth. The child is not selected; selectSpace() does that.
    */
   public static void enterSpace(String name) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 95;
      cmd.target = name;
      cmd.arg1 = currentSpace.depth;
      currentSpace.addCommand(cmd);
      addSpace(currentSpace.depth, currentSpace, name);
   }

   /**
    * Replay switches shader and updates shaderName, which later RenderCommand captures record.
    */
   public static void enqueueShader(String name) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 90;
      cmd.target = name;
      currentSpace.addCommand(cmd);
   }

   /**
    * A null listener leaves the current one in place.
    */
   public static void setListener(ScriptThread listener) {
      if (listener != null) currentListener = listener;
   }

   /**
    * Stored inverted (arg1 = 1 means off) and replayed as arg1 == 0; replay ignores it in overlay
    * passes and inside invoke().
    */
   public static void setTopRender(boolean topRender) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 6;
      cmd.arg1 = !topRender ? 1 : 0;
      currentSpace.addCommand(cmd);
   }

   public static void setAddBlend(boolean addBlend) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 7;
      cmd.arg1 = addBlend ? 1 : 0;
      currentSpace.addCommand(cmd);
   }

   /**
    * Replay updates both GL and the shared center vector that capture() snapshots.
    */
   public static void setCenter(int x, int y) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 91;
      cmd.arg1 = x;
      cmd.arg2 = y;
      currentSpace.addCommand(cmd);
   }

   /**
    * getTag() returns this tag only once replay reaches the command.
    */
   public static void setLabel(String tag) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 80;
      cmd.target = tag;
      currentSpace.addCommand(cmd);
   }

   public static void setLayerIndex(int layer) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 81;
      cmd.arg1 = layer;
      currentSpace.addCommand(cmd);
   }

   /**
    * arg1 = 3 marks an rgb triple scaled by 1/255 at replay (255 gives 1.0); alpha is kept.
    */
   public static void setColorRgb(int r, int g, int b) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 27;
      cmd.arg1 = 3;
      cmd.arg2 = r;
      cmd.arg3 = g;
      cmd.arg4 = b;
      currentSpace.addCommand(cmd);
   }

   /**
    * arg1 = 1 makes replay take the rgb from Settings.getColor(brightness), keeping alpha.
    */
   public static void setColorGray(int brightness) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 27;
      cmd.arg1 = 1;
      cmd.arg2 = brightness;
      currentSpace.addCommand(cmd);
   }

   /**
    * Not a command: the colour applies at the next render() whatever space is selected.
    */
   public static void setClearColor(int r, int g, int b) {
      clearColor.set(r, g, b, 100);
   }

   /**
    * Replay scales w by 1.0E-4 and the colour components by 1/255.
    */
   public static void setShaderArg2(int w, int red, int green, int blue) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 75;
      cmd.arg1 = w;
      cmd.arg2 = red;
      cmd.arg3 = green;
      cmd.arg4 = blue;
      currentSpace.addCommand(cmd);
   }

   /**
    * far and knee pass through unscaled; the three brightness values are scaled by 1/255.
    */
   public static void setShaderArgs34(int far, int knee, int minBright, int midBright, int maxBright) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 76;
      cmd.arg1 = far;
      cmd.arg2 = knee;
      cmd.arg3 = minBright;
      cmd.arg4 = midBright;
      cmd.arg5 = maxBright;
      currentSpace.addCommand(cmd);
   }

   /**
    * Replay divides by 1000, so 1500 becomes 1.5.
    */
   public static void setShaderArg1(int x, int y) {
      Command cmd = commandPool[commandCount++];
      cmd.opcode = 77;
      cmd.arg1 = x;
      cmd.arg2 = y;
      currentSpace.addCommand(cmd);
   }

   /**
    * Reflects the last opcode 81 replayed, not the last setLayerIndex() call.
    */
   public static int peekLayerIndex() {
      return layerIndex;
   }

   public static String getTag() {
      return tag;
   }

   public static boolean isRendering() {
      return rendering;
   }

   public static boolean isDrawingOpaque() {
      return drawingOpaque;
   }

   public static boolean isDrawingOverlay() {
      return drawingOverlay;
   }

   public static ScriptThread getListener() {
      return currentListener;
   }

   /**
    * Returns the shared savedMatrix, overwritten by the next call or by saveViewMatrix(); null
    * outside invoke().
    */
   public static Matrix getSavedMatrix() {
      if (currentEgl != null) {
         savedMatrix.fromMatrix(isDrawingOverlay() ? currentEgl.getViewModelMatrix() : currentEgl.getModelMatrix());
         return savedMatrix;
      }
      return null;
   }

   /**
    * A drawable replayed by opcode 50 or 65 that calls this gets the saved view-model matrix
    * restored after its draw; outside invoke() it does nothing.
    */
   public static void saveViewMatrix() {
      if (currentEgl != null) {
         savedMatrix.fromMatrix(currentEgl.getViewModelMatrix());
         viewMatrixSaved = true;
      }
   }

   public static float[] getClipRect() {
      return clipRect;
   }

   /**
    * Maps the gesture position into the current space through the matrix recorded when it was
    * entered. The stored matrix is inverted in place the first time and m33 set to 0 to mark it,
    * so later calls this frame skip the inversion. Returns false, leaving the raw position in
    * result, when no matrix was recorded.
    */
   public static boolean transformToView(Vector3 result) {
      Matrix viewMatrix = (Matrix) matrixMaps[currentSpace.depth].get(currentSpace.name);
      result.set(GestureTracker.getX(), GestureTracker.getY(), 0.0F);
      if (viewMatrix != null) {
         if (viewMatrix.m33 == 1.0F) {
            viewMatrix.invert();
            viewMatrix.m33 = 0.0F;
         }
         viewMatrix.transform(result);
         return true;
      }
      return false;
   }

   /**
    * Overlay draws are never culled; other draws are tested against the frustum of the space being
    * executed.
    */
   public static boolean checkVisible(Vector3 center, float radius) {
      return !isDrawingOverlay() ? frustum.check(center, radius) : true;
   }

   /**
    * Only the first opcode 95 for a name and depth in a frame records a matrix; later ones keep
    * it.
    */
   private static void ensureMatrix(int depth, String key, Matrix source) {
      Matrix matrix = (Matrix) matrixMaps[depth].get(key);
      if (matrix == null) {
         matrix = matrixPool[matrixIndex++];
         matrixMaps[depth].put(key, matrix);
         matrix.fromMatrix(source);
      }
   }

   // ── space management ──────────────────────────────────────────────────────

   private static void addSpace(int depth, RenderSpace parent, String name) {
      ObjectList list = layers[depth];

      // Duplicate check
      for (int i = 0; i < list.size(); i++) {
         // This throws when a space at this depth already has the name.
         if (((RenderSpace) list.get(i)).name.equals(name)) {
            throw new EngineException(4, "Duplicate space name " + name);
         }
      }
      // Keeps a child in its parent's layer; enterSpace() passes the parent's own depth.
      if (parent != null && parent.depth != depth) {
         throw new EngineException(4, "Invalid space layer " + depth);
      }

      // Takes the next pooled space; invoke() draws temporaries from the same pool.
      RenderSpace space = spaces[spacePoolIndex++];
      space.init(depth, parent, name);
      list.add(space);
   }

   /**
    * Lookup is by exact name within the layer; list.get(0) is the space reset() created named
    * default.
    */
   public static void selectSpace(int depth, String name) {
      ObjectList list = layers[depth];
      for (int i = 0; i < list.size(); i++) {
         RenderSpace space = (RenderSpace) list.get(i);
         if (space.name.equals(name)) {
            currentSpace = space;
            return;
         }
      }
      currentSpace = (RenderSpace) list.get(0); // fall back to root
   }

   // ── main render entry point ───────────────────────────────────────────────

   public static void render(AdaEGL20 egl, HostFunctions renderer, float scaleX, float scaleY, boolean behind) {
      // Kept only for this call so opcode 100 and invoke() can reach the host.
      RenderQueue.renderer = renderer;
      resetPools();
      egl.glClearColor(clearColor.red, clearColor.green, clearColor.blue, clearColor.alpha);
      egl.glDepthMask(true);
      // A frame that is behind keeps the previous frame's contents.
      if (!behind) egl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
      // The blend colour starts white each frame; opcodes 27 and 28 change it during replay.
      blendColor.setFromArray(whiteColor);
      egl.setCenter(0.0F, 0.0F);

      // Pairs (0,1), (2,3) and (4,5): the even layer draws with depth writes and blending off, the
      // odd layer as a blended top-render overlay with an orthographic projection scaled by scaleX
      // and scaleY.
      for (int i = 0; i < layers.length; i += 2) {
         if (i > 0) {
            egl.glDepthMask(true);
            // Clearing only depth lets each pair draw over the colour of the previous pair.
            egl.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
         }

         ShaderManager.useShader("default");
         egl.setTopRender(false);
         egl.glDepthMask(true);
         egl.glDisable(GLES20.GL_BLEND);
         egl.setAddBlend(false);
         egl.loadIdentity();
         egl.setColor(whiteColor);
         drawingOpaque = true;
         drawingOverlay = false;
         // The 512 RenderCommands are shared by both halves of a pair and reused by the next pair,
         // after the base queue has been drawn.
         poolIndex = 0;
         ObjectList bg = layers[i + 0];
         ((RenderSpace) bg.get(0)).execute(egl, bg);
         // RenderCommands the opaque half captured outside any effect scope are drawn sorted
         // before the overlay half starts.
         replayBaseQueue(egl);

         ShaderManager.useShader("default");
         egl.setTopRender(true);
         egl.glDepthMask(false);
         egl.glEnable(GLES20.GL_BLEND);
         egl.setAddBlend(false);
         egl.useOrthoProjection();
         egl.loadIdentity();
         egl.scale(scaleX, scaleY, 1.0F);
         egl.setColor(whiteColor);
         drawingOpaque = false;
         drawingOverlay = true;
         ObjectList fg = layers[i + 1];
         ((RenderSpace) fg.get(0)).execute(egl, fg);
         replayBaseQueue(egl);
      }

      egl.setColor(whiteColor);
      drawingOpaque = false;
      drawingOverlay = true;
      // Cleared so opcode 100 and invoke() have no host between frames.
      RenderQueue.renderer = null;
      currentListener = null;
   }

   /**
    * Records a script function's drawing into a temporary child of the current space and replays
    * it at once, then rewinds the Command, batch and space pools so those entries are reused. Only
    * the outermost call sets rendering and currentEgl; nested calls share them. invokeNames limits
    * nesting to six levels.
    */
   public static void invoke(AdaEGL20 egl, String name, JsValue scriptName) {
      boolean startRender = !rendering;
      RenderSpace savedSpace = currentSpace;
      int savedSpacePool = spacePoolIndex;
      int savedBatchIndex = batchIndex;
      int savedCommandCount = commandCount;
      invokeArgs[0].assign(scriptName);
      currentSpace = spaces[spacePoolIndex++];
      // Named by nesting level and kept out of layers, so no duplicate check applies and
      // enterSpace() is the only way children reach matrixMaps.
      currentSpace.init(savedSpace.depth, savedSpace, invokeNames[++invokeDepth]);
      if (startRender) {
         rendering = true;
         currentEgl = egl;
      }
      renderer.callFunction(name, invokeArgs);
      // Children are not replayed (null list); RenderCommands captured during the call go to
      // whichever queue is current.
      currentSpace.execute(egl, null);
      --invokeDepth;
      if (startRender) {
         rendering = false;
         currentEgl = null;
      }
      // effectIndex, poolIndex and matrixIndex are not rewound, so effects and RenderCommands
      // taken here stay in use until reset() or the next pass.
      commandCount = savedCommandCount;
      batchIndex = savedBatchIndex;
      spacePoolIndex = savedSpacePool;
      currentSpace = savedSpace;
   }

   /**
    * Must run before recording a frame: it rewinds the pools and gives each layer a fresh root
    * named default, selecting layer 0's. poolIndex and matrixIndex are rewound by render()
    * instead.
    */
   public static void reset() {
      commandCount = 0;
      batchIndex = 0;
      effectIndex = 0;
      spacePoolIndex = 0;
      currentSpace = null;

      for (int i = 0; i < layers.length; i++) {
         layers[i].clear();
         addSpace(i, null, "default");
      }
      currentSpace = (RenderSpace) layers[0].get(0);
      shaderName = "default";
      tag = null;
      layerIndex = 0;
      stackDepth = 0;
      invokeDepth = 0;
   }

   // ── internal execution ────────────────────────────────────────────────────

   /**
    * Replays the captured draw commands of an effect scope in draw order.
    */
   private static void renderSpace(AdaEGL20 egl, ObjectList queue) {
      // Sets the translucent replay state: no depth writes, blending on, add blend off, center
      // (0,0).
      egl.setTopRender(false);
      egl.glDepthMask(false);
      egl.glEnable(GLES20.GL_BLEND);
      egl.setAddBlend(false);
      egl.setCenter(0.0F, 0.0F);
      // Draws in the comparator's order rather than capture order.
      queue.sort(0, queue.size(), comparator);
      // This resets the center and add-blend caches used by RenderCommand.execute(). Add-blend was
      // just set to false and the center to (0,0), so the caches match the GL state.
      RenderCommand.resetCenter();
      drawingOpaque = false;
      for (int i = 0; i < queue.size(); i++) {
         ((RenderCommand) queue.get(i)).execute(egl);
      }
      // Puts back the opaque state render() uses for even layers: add blend off, white, blending
      // off, depth writes on.
      drawingOpaque = true;
      egl.setAddBlend(false);
      egl.setColor(whiteColor);
      egl.glDisable(GLES20.GL_BLEND);
      egl.glDepthMask(true);
      egl.setCenter(0.0F, 0.0F);
   }

   /**
    * Replays and empties what a pass captured outside every effect scope (queue 0).
    */
   private static void replayBaseQueue(AdaEGL20 egl) {
      // Truncated after replay so the next half pass starts with an empty base queue.
      ObjectList base = spaceQueues[0];
      if (base.size() > 0) renderSpace(egl, base);
      base.truncate();
   }

   /**
    * Interprets each Command's opcode against egl in recorded order; opcodes with no case are
    * skipped. Because cmd.target is nulled afterwards, a batch replays with its targets only once
    * per recording.
    */
   private static void executeQueue(AdaEGL20 egl, ObjectList queue) {
      for (int i = 0; i < queue.size(); i++) {
         Command cmd = (Command) queue.get(i);
         switch (cmd.opcode) {
            case 5:
               setClipRect(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
               // Example: width 0 and height 10 still define and start a mask, while setClipRect()
               // zeroes the clip size; width -1 stops masking.
               if (cmd.arg3 >= 0 && cmd.arg4 >= 0) {
                  egl.defineMask();
                  ShapeRenderer.drawRect(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, GLES20.GL_TRIANGLE_FAN);
                  egl.startMask();
               } else {
                  egl.stopMask();
               }
               break;
            case 2:
               egl.defineMask();
               break;
            case 3:
               egl.startMask();
               break;
            case 4:
               egl.stopMask();
               break;
            case 6:
               if (!isDrawingOverlay() && !isRendering()) {
                  egl.setTopRender(cmd.arg1 == 0);
               }
               break;
            case 7:
               egl.setAddBlend(cmd.arg1 == 1);
               break;
            case 10:
               ShapeRenderer.drawRect(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5 == 0 ? GLES20.GL_LINE_LOOP : GLES20.GL_TRIANGLE_FAN);
               break;
            case 11:
               ShapeRenderer.drawArc(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5, cmd.arg6 == 0 ? GLES20.GL_LINE_STRIP : GLES20.GL_TRIANGLE_FAN);
               break;
            case 12:
               ShapeRenderer.drawLine(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
               break;
            case 13:
               ShapeRenderer.drawPolyline(egl, (ObjectList) cmd.target, cmd.arg1 == 0 ? GLES20.GL_LINE_LOOP : GLES20.GL_TRIANGLES);
               break;
            case 21:
               egl.pushMatrix();
               break;
            case 22:
               egl.popMatrix();
               break;
            case 23:
               if (cmd.arg4 == 1) {
                  // Fixed-point input: arg1 = 384 translates by 1.5.
                  egl.translate(cmd.arg1 * 0.00390625F, cmd.arg2 * 0.00390625F, cmd.arg3 * 0.00390625F);
               } else {
                  egl.translate(cmd.arg1, cmd.arg2, cmd.arg3);
               }
               break;
            case 24:
               egl.rotate(cmd.arg5 == 1 ? cmd.arg1 * 0.00390625F : cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
               break;
            case 25:
               if (cmd.arg4 == 1) {
                  egl.scale(cmd.arg1 * 3.90625E-5F, cmd.arg2 * 3.90625E-5F, cmd.arg3 * 3.90625E-5F);
               } else {
                  egl.scale(cmd.arg1 * 0.01F, cmd.arg2 * 0.01F, cmd.arg3 * 0.01F);
               }
               break;
            case 27:
               if (cmd.arg1 == 3) {
                  // 1/255 scaling: 128 gives about 0.502.
                  blendColor.set(cmd.arg2 * 0.003921569F, cmd.arg3 * 0.003921569F, cmd.arg4 * 0.003921569F, blendColor.alpha);
               } else {
                  Color src = Settings.getColor(cmd.arg2);
                  blendColor.set(src.red, src.green, src.blue, blendColor.alpha);
               }
               blendColor.commit(egl);
               break;
            case 28:
               blendColor.apply(egl);
               // Percent to fraction: 75 gives 0.75.
               blendColor.alpha = cmd.arg1 * 0.01F;
               blendColor.commit(egl);
               break;
            case 30:
               ((SpriteImage) cmd.target).drawNumber(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5, cmd.arg6);
               break;
            case 31:
               ((SpriteImage) cmd.target).drawText(egl, (String) cmd.extra, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
               break;
            case 32:
               ((SpriteImage) cmd.target).drawAt(egl, cmd.arg1, cmd.arg2, cmd.arg3);
               break;
            case 40:
               BitmapFont.getInstance().setState(cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
               break;
            case 41:
               BitmapFont.getInstance().drawTextAligned(egl, (String) cmd.target, cmd.arg1, cmd.arg2, cmd.arg3);
               break;
            case 42:
               BitmapFont.getInstance().drawCodeAligned(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
               break;
            case 43:
               ((TextBlock) cmd.target).draw(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
               break;
            case 50:
               // Cleared so only a saveViewMatrix() during this draw triggers the restore below.
               viewMatrixSaved = false;
               ((SpriteAnimator) cmd.target).draw(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
               if (viewMatrixSaved) egl.setViewModelMatrix(savedMatrix);
               break;
            case 51:
               ((ButtonWidget) cmd.target).draw(egl, cmd.arg1, cmd.arg2);
               break;
            case 60:
               ((AnimatedSprite) cmd.target).draw(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5, cmd.arg6, cmd.arg7, cmd.arg8);
               break;
            case 65:
               viewMatrixSaved = false;
               ((CompositeAnimator) cmd.target).draw(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5);
               if (viewMatrixSaved) egl.setViewModelMatrix(savedMatrix);
               break;
            case 70:
               ((RenderContext) cmd.target).renderAt(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
               break;
            case 75:
               Renderer.setArg2Vec4(egl, cmd.arg1 * 1.0E-4F, cmd.arg2 * 0.003921569F, cmd.arg3 * 0.003921569F, cmd.arg4 * 0.003921569F);
               break;
            case 76:
               Renderer.setArg34Params(egl, cmd.arg1, cmd.arg2, cmd.arg3 * 0.003921569F, cmd.arg4 * 0.003921569F, cmd.arg5 * 0.003921569F);
               break;
            case 77:
               Renderer.setArg1Vec2(egl, cmd.arg1 * 0.001F, cmd.arg2 * 0.001F);
               break;
            case 80:
               tag = (String) cmd.target;
               break;
            case 81:
               layerIndex = cmd.arg1;
               break;
            case 90:
               shaderName = (String) cmd.target;
               ShaderManager.useShader(shaderName);
               break;
            case 91:
               center.set(cmd.arg1, cmd.arg2, 0.0F);
               egl.setCenter(cmd.arg1, cmd.arg2);
               break;
            case 92:
               BufferUtils.applyColorMask(egl, cmd.arg1 == 1, cmd.arg2 == 1);
               break;
            case 93:
               ((PickTarget) cmd.target).register(egl, cmd.arg1, cmd.arg2, cmd.arg3);
               break;
            case 94:
               NavMesh.captureMatrices(egl);
               break;
            case 95:
               // Stores the matrix reached at the enterSpace() point so the child space can start
               // from it.
               ensureMatrix(cmd.arg1, (String) cmd.target, egl.getViewModelMatrix());
               break;
            case 100:
               renderer.drawCustom(egl, cmd);
         }
         cmd.target = null; // release reference
      }
   }

   /**
    * Maps the rect by the scale (m00, m11) and translation (m03, m13) of the view-model matrix,
    * ignoring rotation. Example: m00 = 2, m03 = 10, x = 5, width = 30 gives clipRect[0] = 20 and
    * clipRect[2] = 60. A non-positive size zeroes width and height and leaves x and y as they
    * were.
    */
   private static void setClipRect(AdaEGL20 egl, float x, float y, float width, float height) {
      Matrix viewMatrix;
      if (width > 0.0F && height > 0.0F) {
         viewMatrix = egl.getViewModelMatrix();
         clipRect[0] = x * viewMatrix.m00 + viewMatrix.m03;
         clipRect[1] = y * viewMatrix.m11 + viewMatrix.m13;
         clipRect[2] = width * viewMatrix.m00;
         clipRect[3] = height * viewMatrix.m11;
      } else {
         clipRect[2] = 0.0F;
         clipRect[3] = 0.0F;
      }
   }
}
