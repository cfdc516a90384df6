/*
 * Parses a versioned binary resource of name tables plus sequences of keyframed channels, keeps
 * parsed instances in one shared size-bounded cache, and draws or samples a sequence at a given
 * time. obtain is the entry point: it returns the cached instance or runs the private constructor,
 * which reads the name tables and then the Sequence and Channel records while adding up an
 * estimated memorySize that is reserved from MemoryBudget and given back in release. drawState
 * turns a time in hundredths of a frame into a per-channel frame and transform, then dispatches
 * each channel to a nested sequence, a child composite fetched through obtain, an Effect module,
 * an Animation, an image or a particle context. Every draw and preload helper calls
 * NodeOverride.resolveOverride into the per-instance frameInfo and reads it straight away. The
 * static tmpPosition and tmpTangent vectors are shared scratch that drawState and evaluate
 * overwrite.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.BufferUtils;
import common.IntStack;
import common.ObjectList;

import engine.detail.Cacheable;
import engine.detail.NodeOverride;
import engine.detail.Renderer;
import engine.detail.ResourceCache;

import extend.Animator;
import extend.TransformOutput;

import ext.Vector3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

public class CompositeSprite
  implements Cacheable
{
  /**
   * Shared by every instance; obtain looks instances up here by resource name, and the static
   * block registers it with MemoryBudget.
   */
  private static ResourceCache cache = new ResourceCache(524288, 1048576);
  /**
   * Output slot for NodeOverride.resolveOverride, reused by every helper; its tag, name, slot,
   * meta and transform stay valid only until the next resolve on this instance.
   */
  private NodeOverride frameInfo = new NodeOverride();
  /**
   * Frame count stamped by obtain; isExpired reports true once the engine frame count moves past
   * it, meaning a frame went by without obtain.
   */
  private int lastUsedTime;
  /**
   * Byte estimate added up while parsing by this constructor and by the Sequence and Channel
   * constructors; reserved once loading ends and returned by release.
   */
  private int memorySize;
  private String resourceName;
  private Sequence[] sequences;
  private String[] compositeNames;
  private String[] imageNames;
  private String[] animationNames;
  private String[] moduleNames;
  /**
   * Static scratch vectors shared by all instances; drawState and evaluate write them and copy the
   * values out at once.
   */
  public static Vector3 tmpPosition;
  public static Vector3 tmpTangent;
  public static int[] sizeBuffer = new int[4];
  public static int[] counters;

  static
  {
    // Runs once at class load, so the cache is registered before any instance can be put into it.
    MemoryBudget.register(cache);

    tmpPosition = new Vector3();
    tmpTangent = new Vector3();

    counters = new int[10];
  }

  private CompositeSprite(String name)
  {
    try
    {
      DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(name)));
      // Asks the budget for twice the byte count the stream reports as available before parsing
      // begins; the exact parsed estimate is reserved separately at the end.
      MemoryBudget.tryReserve(dataInputStream.available() * 2);

      int version = dataInputStream.readInt();
      // Any version other than 100 throws here, and the catch below rewraps it as an
      // EngineException.
      if (version != 100)
      {
        throw new RuntimeException();
      }

      // Sections are read in this fixed order: composite, module, animation and image names,
      // then sequences. Each name is charged 64 bytes plus 2 per character, so a 10-character name
      // costs 84.
      this.compositeNames = new String[dataInputStream.readShort()];
      for (int i = 0; i < this.compositeNames.length; i++)
      {
        this.compositeNames[i] = dataInputStream.readUTF();
        this.memorySize += 64 + this.compositeNames[i].length() * 2;
      }
      this.moduleNames = new String[dataInputStream.readShort()];
      for (int i = 0; i < this.moduleNames.length; i++)
      {
        this.moduleNames[i] = dataInputStream.readUTF();
        this.memorySize += 64 + this.moduleNames[i].length() * 2;
      }
      this.animationNames = new String[dataInputStream.readShort()];
      for (int i = 0; i < this.animationNames.length; i++)
      {
        this.animationNames[i] = dataInputStream.readUTF();
        this.memorySize += 64 + this.animationNames[i].length() * 2;
      }
      this.imageNames = new String[dataInputStream.readShort()];
      for (int i = 0; i < this.imageNames.length; i++)
      {
        this.imageNames[i] = dataInputStream.readUTF();
        this.memorySize += 64 + this.imageNames[i].length() * 2;
      }
      // Each sequence is charged a flat 256 bytes on top of what its own arrays add to memorySize.
      this.sequences = new Sequence[dataInputStream.readShort()];
      for (int i = 0; i < this.sequences.length; i++)
      {
        this.sequences[i] = new Sequence(dataInputStream);
        this.memorySize += 256;
      }

      dataInputStream.close();
      this.resourceName = name;

      // Reserved only after every section parsed, so a failed load never reaches this reservation.
      MemoryBudget.reserve(this.memorySize);
    }
    catch (Exception ex)
    {
      // Every exception raised while reading, the version check included, surfaces as
      // EngineException code 1, so callers handle a single type; the stack trace goes to standard
      // output.
      ex.printStackTrace(System.out);
      throw new EngineException(1, "Don't load composite " + name);
    }
  }

  /**
   * On a miss the constructor runs and can throw EngineException before anything is cached; on a
   * hit only the last-used stamp is refreshed.
   */
  public static CompositeSprite obtain(String name)
  {
    CompositeSprite composite = (CompositeSprite)cache.get(name);
    if (composite == null)
    {
      composite = new CompositeSprite(name);
      composite.lastUsedTime = EngineBase.getFrameCount();
      cache.put(composite);
    }
    else
    {
      composite.lastUsedTime = EngineBase.getFrameCount();
    }

    return composite;
  }

  public static void clearCache()
  {
    cache.clear();
  }

  private void drawParticles(AdaEGL20 egl, int particleId, int time)
  {
    // The particle id is pushed only around acquireDefault, so the acquired context picks it up
    // and the id stack is balanced before rendering.
    RenderContext.pushParticleId(particleId);
    RenderContext ctx = RenderContext.acquireDefault();
    RenderContext.popParticleId();

    // Rendered at the origin because drawState has already applied the channel transform to the
    // current matrix.
    ctx.renderAt(egl, time, 0.0F, 0.0F, 0.0F);
  }

  /**
   * Resolves the node twice: slotIndex gives the module name and primary slot, and altIndex gives
   * the second slot passed to drawFrame. moduleNames is indexed by nodeIndex directly, unlike
   * drawComposite, which subtracts one. For example, blend 0.25 draws with weight 0.75.
   */
  private void drawBlendedModule(AdaEGL20 egl, int nodeIndex, int slotIndex, int time, int altIndex, float blend, ObjectList paramList)
  {
    NodeOverride.resolveOverride(this.moduleNames[nodeIndex], slotIndex, paramList, this.frameInfo);
    if (this.frameInfo.tag != null)
    {
      // The tag hook comes from the first resolve, while the meta hook further down comes from the
      // second one whenever a module name was found.
      RenderQueue.invoke(egl, this.frameInfo.tag, this.frameInfo.transform);
    }

    if (this.frameInfo.name != null)
    {
      String moduleName = this.frameInfo.name;
      int primaryPoint = this.frameInfo.slot;
      // This second resolve overwrites frameInfo, which is why the module name and slot are copied
      // first. The meta check below sees the result of this resolve.
      NodeOverride.resolveOverride(this.moduleNames[nodeIndex], altIndex, paramList, this.frameInfo);
      Effect module = Effect.load(moduleName);
      // The module is drawn with weight 1 - blend.
      module.drawFrame(egl, primaryPoint, time, this.frameInfo.slot, 0, 1.0F - blend, paramList);
    }

    if (this.frameInfo.meta != null)
    {
      RenderQueue.invoke(egl, this.frameInfo.meta, this.frameInfo.transform);
    }
  }

  /**
   * Subtracts one from the node value, so 1 selects compositeNames[0]; the resolved slot becomes
   * the sequence index drawn in the child, and fetching the child through obtain refreshes its
   * last-used stamp.
   */
  private void drawComposite(AdaEGL20 egl, int nodeIndexPlusOne, int slotIndex, int time, ObjectList paramList)
  {
    NodeOverride.resolveOverride(this.compositeNames[(nodeIndexPlusOne - 1)], slotIndex, paramList, this.frameInfo);
    if (this.frameInfo.tag != null)
    {
      RenderQueue.invoke(egl, this.frameInfo.tag, this.frameInfo.transform);
    }

    if (this.frameInfo.name != null)
    {
      CompositeSprite sub = obtain(this.frameInfo.name);
      sub.drawState(egl, this.frameInfo.slot, time, paramList);
    }

    if (this.frameInfo.meta != null)
    {
      RenderQueue.invoke(egl, this.frameInfo.meta, this.frameInfo.transform);
    }
  }

  // Each keyframe record in the channel data is 17 floats long.
  private void preloadChannel(AdaEGL20 egl, float[] channelData, ObjectList paramList)
  {
    // Walks every keyframe record of the channel, not only the current frame's, so every resource
    // the channel can reach is loaded. Fields 1 to 3 are the operation type, node index and
    // channel index, the same layout drawState reads.
    for (int i = 0; i < channelData.length; i += 17)
    {
      int optType = (int)channelData[(i + 1)];
      int nodeIndexPlusOne = (int)channelData[(i + 2)];
      int channelIndex = (int)channelData[(i + 3)];
      // Negative operation types mark records that draw nothing, and drawState skips them the same
      // way.
      if (optType < 0)
      {
        continue;
      }
      switch (optType)
      {
      case 0:
        // Type 0 refers to another sequence of this same sprite, so preload recurses on this
        // instance with that index.
        preload(egl, channelIndex, paramList);
        break;
      case 1:
        // Only the composite case subtracts one from the node value; types 2 to 4 index their name
        // tables directly, matching the draw helpers.
        NodeOverride.resolveOverride(this.compositeNames[(nodeIndexPlusOne - 1)], channelIndex, paramList, this.frameInfo);
        if (this.frameInfo.name != null)
        {
          CompositeSprite composite = obtain(this.frameInfo.name);
          composite.preload(egl, this.frameInfo.slot, paramList);
        }
        break;
      case 2:
        NodeOverride.resolveOverride(this.moduleNames[nodeIndexPlusOne], channelIndex, paramList, this.frameInfo);
        if (this.frameInfo.name != null)
        {
          Effect child = Effect.load(this.frameInfo.name);
          child.preload(egl);
        }
        break;
      case 3:
        NodeOverride.resolveOverride(this.animationNames[nodeIndexPlusOne], channelIndex, paramList, this.frameInfo);
        if (this.frameInfo.name != null)
        {
          Animation anim = Animation.load(this.frameInfo.name);
          anim.preload(egl, this.frameInfo.slot, paramList);
        }
        break;
      case 4:
        NodeOverride.resolveOverride(this.imageNames[nodeIndexPlusOne], channelIndex, paramList, this.frameInfo);
        if (this.frameInfo.name != null)
        {
          SpriteImage sprite = SpriteImage.fromCache(this.frameInfo.name);
          sprite.ensureLoaded(egl);
        }
        // Type 5, used for particles in drawState, has no case here, so it preloads nothing.
        break;
      }
    }
  }

  // Cubic polynomial per axis; the constant terms sit in the three floats before the coefficients.
  private void evaluateSpline(float[] coefficients, int startIndex, Vector3 output, float t)
  {
    // Layout from startIndex is x, y, z constants followed by linear, quadratic and cubic terms
    // for each axis, 12 floats in all; x = c[s+5]t^3 + c[s+4]t^2 + c[s+3]t + c[s], so t = 0
    // returns the constants.
    float tSquared = t * t;
    float tCubed = tSquared * t;

    int cursor = startIndex + 3;

    output.x = 
      (coefficients[(cursor + 2)] * tCubed + 
      coefficients[(cursor + 1)] * tSquared + 
      coefficients[(cursor + 0)] * t + 
      coefficients[(cursor - 3)]);

    output.y = 
      (coefficients[(cursor + 5)] * tCubed + 
      coefficients[(cursor + 4)] * tSquared + 
      coefficients[(cursor + 3)] * t + 
      coefficients[(cursor - 2)]);

    output.z = 
      (coefficients[(cursor + 8)] * tCubed + 
      coefficients[(cursor + 7)] * tSquared + 
      coefficients[(cursor + 6)] * t + 
      coefficients[(cursor - 1)]);
  }

  /**
   * Same per-axis coefficient order as evaluateSpline, but the constant terms come in as arguments
   * instead of from the array, so t = 0 returns the three bases unchanged.
   */
  private void evaluateCubicXYZ(float[] coefficients, int startIndex, float xBase, float yBase, float zBase, Vector3 output, float t)
  {
    float tSquared = t * t;
    float tCubed = tSquared * t;

    output.x = (coefficients[(startIndex + 2)] * tCubed + coefficients[(startIndex + 1)] * tSquared + coefficients[(startIndex + 0)] * t + xBase);
    output.y = (coefficients[(startIndex + 5)] * tCubed + coefficients[(startIndex + 4)] * tSquared + coefficients[(startIndex + 3)] * t + yBase);
    output.z = (coefficients[(startIndex + 8)] * tCubed + coefficients[(startIndex + 7)] * tSquared + coefficients[(startIndex + 6)] * t + zBase);
  }

  /**
   * An Effect with a skeleton name is drawn at the resolved slot and time; otherwise drawEffect is
   * called without slot or time.
   */
  private void drawModule(AdaEGL20 egl, int nodeIndex, int slotIndex, int time, ObjectList paramList)
  {
    NodeOverride.resolveOverride(this.moduleNames[nodeIndex], slotIndex, paramList, this.frameInfo);
    if (this.frameInfo.tag != null)
    {
      RenderQueue.invoke(egl, this.frameInfo.tag, this.frameInfo.transform);
    }

    if (this.frameInfo.name != null)
    {
      Effect fx = Effect.load(this.frameInfo.name);
      if (fx.getSkeletonName() != null)
      {
        fx.drawRange(egl, this.frameInfo.slot, time, paramList);
      }
      else
      {
        fx.drawEffect(egl, paramList);
      }

    }

    if (this.frameInfo.meta != null)
    {
      RenderQueue.invoke(egl, this.frameInfo.meta, this.frameInfo.transform);
    }
  }

  /**
   * Takes no time argument: the image frame is fixed by the resolved slot and drawn at the origin
   * of the current matrix.
   */
  private void drawImage(AdaEGL20 egl, int nodeIndex, int slotIndex, ObjectList paramList)
  {
    NodeOverride.resolveOverride(this.imageNames[nodeIndex], slotIndex, paramList, this.frameInfo);
    if (this.frameInfo.tag != null)
    {
      RenderQueue.invoke(egl, this.frameInfo.tag, this.frameInfo.transform);
    }

    if (this.frameInfo.name != null)
    {
      SpriteImage sprite = SpriteImage.fromCache(this.frameInfo.name);
      sprite.drawAt(egl, this.frameInfo.slot, 0.0F, 0.0F);
    }

    if (this.frameInfo.meta != null)
    {
      RenderQueue.invoke(egl, this.frameInfo.meta, this.frameInfo.transform);
    }
  }

  private void drawAnimation(AdaEGL20 egl, int nodeIndex, int slotIndex, int time, ObjectList paramList)
  {
    NodeOverride.resolveOverride(this.animationNames[nodeIndex], slotIndex, paramList, this.frameInfo);
    if (this.frameInfo.tag != null)
    {
      RenderQueue.invoke(egl, this.frameInfo.tag, this.frameInfo.transform);
    }

    if (this.frameInfo.name != null)
    {
      Animation anim = Animation.load(this.frameInfo.name);
      anim.drawAt(egl, this.frameInfo.slot, time, 0.0F, 0.0F, paramList);
    }

    if (this.frameInfo.meta != null)
    {
      RenderQueue.invoke(egl, this.frameInfo.meta, this.frameInfo.transform);
    }
  }

  private void preloadSounds(int sequenceIndex)
  {
    short[] clips = this.sequences[sequenceIndex].sampleTable;
    // The sample table holds pairs, and only the second value of each pair is turned into a wav
    // path and preloaded.
    for (int i = 1; i < clips.length; i += 2)
    {
      String wavPath = Music.toWavPath(clips[i]);
      Music.preload(wavPath, false);
    }
  }

  public int getDuration(int sequenceIndex)
  {
    // Length in whole frames; fillCurve wraps frames by it, and fillSamples multiplies it by 100
    // to wrap hundredths.
    return this.sequences[sequenceIndex].loopLength;
  }

  public void playSounds(int sequenceIndex, int time)
  {
    Sequence seq = this.sequences[sequenceIndex];
    // An empty table returns early so Animator.playSound is never handed an empty array.
    if (seq.sampleTable.length < 1)
    {
      return;
    }

    Animator.playSound(seq.sampleTable, time);
  }

  public void drawAt(AdaEGL20 egl, int sequenceIndex, int time, float offsetX, float offsetY, float offsetZ, ObjectList paramList)
  {
    // The matrix is pushed only for a nonzero offset or a positive blend mode; with a zero offset
    // and blend mode 0, the matrix stack is left as it is.
    boolean shouldTransform = (offsetX != 0.0F) || (offsetY != 0.0F) || (offsetZ != 0.0F) || (this.sequences[sequenceIndex].blendMode > 0);
    if (shouldTransform)
    {
      egl.pushMatrix();
      egl.translate(offsetX, offsetY, offsetZ);
    }

    drawState(egl, sequenceIndex, time, paramList);

    if (shouldTransform)
    {
      egl.popMatrix();
    }
  }

  /**
   * time is in hundredths of a frame: 250 gives timeNorm 2.5, baseFrame 2 and sub 0.5. Additive
   * blend, the pushed effect value, top render and texture scroll are set before the channel loop
   * and undone after it.
   */
  public void drawState(AdaEGL20 egl, int sequenceIndex, int time, ObjectList paramList)
  {
    boolean isAdditive = false;
    // Turns additive blending on only when it is off, and records that, so only the call that
    // enabled it turns it off; a nested additive sequence leaves its parent's setting alone.
    if ((!egl.isAddBlend()) && (this.sequences[sequenceIndex].additive))
    {
      isAdditive = true;
      egl.setAddBlend(true);
    }

    if (this.sequences[sequenceIndex].blendMode > 0)
    {
      // Blend mode 1 passes true and any other positive mode passes false; this blend state is not
      // undone at the end.
      boolean blendEnable = this.sequences[sequenceIndex].blendMode == 1;
      BufferUtils.applyBlendMode(egl, blendEnable, true);
    }

    int stackValue = this.sequences[sequenceIndex].effectId;
    if (stackValue != 0)
    {
      RenderQueue.pushValue(stackValue);
    }

    if (this.sequences[sequenceIndex].topRender)
    {
      egl.setTopRender(true);
    }

    float timeNorm = time * 0.01F;
    float scrollX = this.sequences[sequenceIndex].scrollU;
    float scrollY = this.sequences[sequenceIndex].scrollV;

    if ((scrollX != 0.0F) || (scrollY != 0.0F))
    {
      // The scroll wraps into one unit: scrollU 0.3 at time 500 gives 0.3 * 5 = 1.5, then 0.5.
      // Java % keeps the sign, so negative speeds stay negative.
      scrollX = scrollX * timeNorm % 1.0F;
      scrollY = scrollY * timeNorm % 1.0F;
      Renderer.setArg1Vec2(egl, scrollX, scrollY);
    }

    int baseFrame = (int)timeNorm;
    float sub = timeNorm - baseFrame;
    int quality = Settings.getInt("Quality");
    Channel[] channelArray = this.sequences[sequenceIndex].channels;
    for (int channelIndex = 0; channelIndex < channelArray.length; channelIndex++)
    {
      // Channels whose quality byte is above the Quality setting are skipped, the same filter
      // preload uses.
      if (channelArray[channelIndex].quality > quality)
      {
        continue;
      }

      int maxFrame = channelArray[channelIndex].frameCount - 1;
      // Looping wraps by frameCount - 1: with frameCount 10, baseFrame 12 becomes 12 % 9 = 3,
      // while a non-looping sequence clamps it to 9. With frameCount 1, maxFrame is 0 and the
      // frame stays 0.
      int frame = this.sequences[sequenceIndex].looping && (maxFrame > 0) ? 
        baseFrame % maxFrame : 
        Math.min(baseFrame, maxFrame);

      int off = Animator.findFrameIndex(channelArray[channelIndex].curveData, frame, 17);
      // A negative result means no record for this frame, so the channel draws nothing this call.
      if (off < 0)
      {
        continue;
      }

      // Record fields: 0 frame the record is measured from, 1 operation type, 2 node index, 3 tag
      // or slot, 4 to 6 translation, 7 to 9 scale, 10 to 12 rotation, 13 alpha, 14 time offset, 15
      // pose index, 16 spline index.
      int primaryPoint = (int)channelArray[channelIndex].curveData[(off + 0)];
      int channelOptType = (int)channelArray[channelIndex].curveData[(off + 1)];
      int channelNodeIndexPlusOne = (int)channelArray[channelIndex].curveData[(off + 2)];
      int channelTag = (int)channelArray[channelIndex].curveData[(off + 3)];
      if (channelOptType < 0) continue;
      float tx = channelArray[channelIndex].curveData[(off + 4)];
      float ty = channelArray[channelIndex].curveData[(off + 5)];
      float tz = channelArray[channelIndex].curveData[(off + 6)];
      float sx = channelArray[channelIndex].curveData[(off + 7)];
      float sy = channelArray[channelIndex].curveData[(off + 8)];
      float sz = channelArray[channelIndex].curveData[(off + 9)];
      float rx = channelArray[channelIndex].curveData[(off + 10)];
      float ry = channelArray[channelIndex].curveData[(off + 11)];
      float rz = channelArray[channelIndex].curveData[(off + 12)];
      float alpha = channelArray[channelIndex].curveData[(off + 13)];
      int timeOffset = (int)channelArray[channelIndex].curveData[(off + 14)];
      int poseIndex = (int)channelArray[channelIndex].curveData[(off + 15)];
      int oriIndex = (int)channelArray[channelIndex].curveData[(off + 16)];
      int blendChannel = 0;
      float blendWeight = 0.0F;

      // A pose block adds motion since the record's frame: each value gains rate * t + accel * t *
      // t / 2. With t = 2.5, rate 4 and accel 2, that adds 10 + 6.25 = 16.25. Pose offsets 0 to 5
      // cover translation, 6 to 11 scale, 12 to 17 rotation, 18 and 19 alpha, 20 to 22 blend.
      if (poseIndex >= 0)
      {
        float[] poses = channelArray[channelIndex].poseData;
        float framePlusSub = frame - primaryPoint + sub;
        float halfT2 = framePlusSub * framePlusSub * 0.5F;

        // For smooth channels with a spline index, translation comes from the cubic in offsets
        // instead of the translation rates; rotation, scale and alpha still use the rates.
        if ((channelArray[channelIndex].smooth) && (oriIndex >= 0))
        {
          float normalizedTimeX = 0.0F;
          float[] splineCoefficients = channelArray[channelIndex].offsets;
          short[] timeBaseBuffer = channelArray[channelIndex].samples;

          // The float at oriIndex is the start of this record's timing samples; a negative value
          // leaves the parameter at 0, so the cubic returns the record's own translation.
          int timingOffset = (int)splineCoefficients[oriIndex];
          if (timingOffset >= 0)
          {
            int idx = timingOffset + (int)framePlusSub;
            float val = timeBaseBuffer[idx];

            if (sub > 0.0F)
            {
              int idxNext = idx + 1;
              // Interpolates toward the next sample only when it is larger; otherwise the current
              // sample holds for the whole frame.
              if (((idxNext < timeBaseBuffer.length) && (timeBaseBuffer[idxNext] > val)))
              {
                val += (timeBaseBuffer[idxNext] - val) * sub;
              }
            }

            // Scales a short sample by roughly 1/32767.
            normalizedTimeX = val * 3.051851E-005F;
          }

          // Coefficients begin right after the timing slot, and the record's translation is used
          // as the constant term.
          evaluateCubicXYZ(splineCoefficients, oriIndex + 1, tx, ty, tz, tmpPosition, normalizedTimeX);
          tx = tmpPosition.x;
          ty = tmpPosition.y;
          tz = tmpPosition.z;
        }
        else
        {
          float posDelta = poses[(poseIndex + 0)];
          if (posDelta != 0.0F) tx += posDelta * framePlusSub;
          posDelta = poses[(poseIndex + 1)];
          if (posDelta != 0.0F) tx += posDelta * halfT2;
          posDelta = poses[(poseIndex + 2)];
          if (posDelta != 0.0F) ty += posDelta * framePlusSub;
          posDelta = poses[(poseIndex + 3)];
          if (posDelta != 0.0F) ty += posDelta * halfT2;
          posDelta = poses[(poseIndex + 4)];
          if (posDelta != 0.0F) tz += posDelta * framePlusSub;
          posDelta = poses[(poseIndex + 5)];
          if (posDelta != 0.0F) tz += posDelta * halfT2;
        }

        float delta = poses[(poseIndex + 12)];
        if (delta != 0.0F) rx += delta * framePlusSub;
        delta = poses[(poseIndex + 13)];
        if (delta != 0.0F) rx += delta * halfT2;
        delta = poses[(poseIndex + 14)];
        if (delta != 0.0F) ry += delta * framePlusSub;
        delta = poses[(poseIndex + 15)];
        if (delta != 0.0F) ry += delta * halfT2;
        delta = poses[(poseIndex + 16)];
        if (delta != 0.0F) rz += delta * framePlusSub;
        delta = poses[(poseIndex + 17)];
        if (delta != 0.0F) rz += delta * halfT2;

        delta = poses[(poseIndex + 6)];
        if (delta != 0.0F) sx += delta * framePlusSub;
        delta = poses[(poseIndex + 7)];
        if (delta != 0.0F) sx += delta * halfT2;
        delta = poses[(poseIndex + 8)];
        if (delta != 0.0F) sy += delta * framePlusSub;
        delta = poses[(poseIndex + 9)];
        if (delta != 0.0F) sy += delta * halfT2;
        delta = poses[(poseIndex + 10)];
        if (delta != 0.0F) sz += delta * framePlusSub;
        delta = poses[(poseIndex + 11)];
        if (delta != 0.0F) sz += delta * halfT2;

        delta = poses[(poseIndex + 18)];
        if (delta != 0.0F) alpha += delta * framePlusSub;
        delta = poses[(poseIndex + 19)];
        if (delta != 0.0F) alpha += delta * halfT2;

        // Only module channels (type 2) carry a blend weight and alternate slot; for other types
        // the weight stays 0.
        if (channelOptType == 2)
        {
          delta = poses[(poseIndex + 20)];
          if (delta != 0.0F) blendWeight += delta * framePlusSub;
          delta = poses[(poseIndex + 21)];
          if (delta != 0.0F) blendWeight += delta * halfT2;
          blendChannel = (int)poses[(poseIndex + 22)];
        }
      }

      float[] color = egl.getColor();
      float srcAlpha = color[3];
      // Skipped before pushMatrix, so a nearly invisible channel or parent colour needs no matrix
      // pop or colour restore.
      if ((alpha < 0.01F) || (srcAlpha < 0.01F))
      {
        continue;
      }

      if (alpha != 1.0F)
      {
        // Scales the current alpha in place, and the saved srcAlpha is written back after the
        // channel draws, so siblings see the parent value.
        color[3] *= alpha;
        egl.setColor(color);
      }

      // Order is translate, then rotate about X, Y and Z, then scale, with each step skipped when
      // it would be the identity.
      egl.pushMatrix();

      if ((tx != 0.0F) || (ty != 0.0F) || (tz != 0.0F))
      {
        egl.translate(tx, ty, tz);
      }
      if (rx != 0.0F)
      {
        egl.rotate(rx, 1.0F, 0.0F, 0.0F);
      }

      if (ry != 0.0F)
      {
        egl.rotate(ry, 0.0F, 1.0F, 0.0F);
      }

      if (rz != 0.0F)
      {
        egl.rotate(rz, 0.0F, 0.0F, 1.0F);
      }

      if ((sx != 1.0F) || (sy != 1.0F) || (sz != 1.0F))
      {
        egl.scale(sx, sy, sz);
      }

      // childTime 3, primaryPoint 1, timeOffset 0 and sub 0.5 give (3 - 1 + 0 + 0.5) * 100 = 250
      // hundredths. Non-looping sequences use the unclamped baseFrame.
      int childTime = this.sequences[sequenceIndex].looping && (maxFrame > 0) ? frame : baseFrame;
      int finalTime = (int)((childTime - primaryPoint + timeOffset + sub) * 100.0F);

      // The key is pushed around the dispatch and popped afterwards for every operation type,
      // including types with no case.
      RenderContext.pushKey(this.resourceName, sequenceIndex, channelIndex);
      switch (channelOptType)
      {
      case 1:
        drawComposite(egl, channelNodeIndexPlusOne, channelTag, finalTime, paramList);
        break;
      case 0:
        // Type 0 draws another sequence of this same sprite, chosen by the tag field, through a
        // recursive call.
        drawState(egl, channelTag, finalTime, paramList);
        break;
      case 2:
        // Only a positive interpolated weight uses the two-slot blended draw; zero or negative
        // draws a single module.
        if (blendWeight > 0.0F)
          drawBlendedModule(egl, channelNodeIndexPlusOne, channelTag, finalTime, blendChannel, blendWeight, paramList);
        else
          drawModule(egl, channelNodeIndexPlusOne, channelTag, finalTime, paramList);
        break;
      case 5:
        // For particles the node field is passed on directly as the particle id.
        drawParticles(egl, channelNodeIndexPlusOne, finalTime);
        break;
      case 4:
        drawImage(egl, channelNodeIndexPlusOne, channelTag, paramList);
        break;
      case 3:
        drawAnimation(egl, channelNodeIndexPlusOne, channelTag, finalTime, paramList);
      }

      RenderContext.popKey();

      if (alpha != 1.0F)
      {
        color[3] = srcAlpha;
        egl.setColor(color);
      }

      egl.popMatrix();
    }

    if (this.sequences[sequenceIndex].topRender)
    {
      egl.setTopRender(false);
    }

    if (stackValue != 0)
    {
      RenderQueue.popValue();
    }

    if ((scrollX != 0.0F) || (scrollY != 0.0F))
    {
      Renderer.setArg1Vec2(egl, 0.0F, 0.0F);
    }

    if (isAdditive)
      egl.setAddBlend(false);
  }

  public void preload(AdaEGL20 egl, int sequenceIndex, ObjectList paramList)
  {
    int quality = Settings.getInt("Quality");
    for (int i = 0; i < this.sequences.length; i++)
    {
      // -1 selects every sequence; any other value preloads only the sequence at that index.
      if ((sequenceIndex != i) && (sequenceIndex != -1))
      {
        continue;
      }

      Channel[] channelArray = this.sequences[i].channels;
      for (int j = 0; j < channelArray.length; j++)
      {
        if (channelArray[j].quality > quality)
        {
          continue;
        }

        float[] channelData = channelArray[j].curveData;
        preloadChannel(egl, channelData, paramList);
      }

      // Sounds are preloaded for each selected sequence even when all of its channels were
      // filtered out by quality.
      preloadSounds(i);
    }
  }

  public void fillCurve(IntStack dst, int sequenceIndex, int clockTime)
  {
    Sequence seq = this.sequences[sequenceIndex];
    short[] curve = seq.curveIndices;
    if (curve.length < 1)
    {
      return;
    }

    // Converts hundredths to a whole frame wrapped by loopLength: clockTime 2350 with loopLength
    // 20 gives frame 3. Events are read with a stride of 7.
    float normalizedTime = clockTime * 0.01F;
    int frame = (int)normalizedTime % seq.loopLength;
    Animator.emitFrameEvents(dst, curve, frame, 7);
  }

  public void fillSamples(IntStack samples, int sequenceIndex, int frame, boolean pair)
  {
    Sequence seq = this.sequences[sequenceIndex];
    short[] events = seq.indices;
    if (events.length < 1)
    {
      return;
    }

    // frame is in hundredths here, so looping wraps by loopLength * 100: loopLength 20 and frame
    // 2150 give 150. Non-looping passes it unchanged.
    int sampleFrame = seq.looping ? frame % (seq.loopLength * 100) : frame;
    Animator.emitEventsAt(samples, events, sampleFrame, pair);
  }

  // Keyframe records are 26 floats: frame, offset index, then position and tangent spline data.
  public void evaluate(TransformOutput outTransform, int sequenceIndex, int clockTime)
  {
    Sequence seq = this.sequences[sequenceIndex];
    float[] splineData = seq.keyframes;
    if ((splineData == null) || (splineData.length < 1))
    {
      return;
    }

    float normalizedTime = clockTime * 0.01F;
    int wholeFrames = (int)normalizedTime;
    float frameTime = wholeFrames;
    float sub = normalizedTime - frameTime;

    int startIndex = -1;
    // Takes the record whose frame equals the current whole frame, or else the one before the
    // first later record. With records at 0, 10 and 20 and clockTime 1500, frame 15 stops at 20
    // and uses the record at 10.
    for (int i = 0; i < splineData.length; i += 26)
    {
      if (splineData[i] >= frameTime)
      {
        if (splineData[i] > frameTime)
        {
          startIndex = i - 26;
        }
        else
        {
          startIndex = i;
        }
        break;
      }
    }

    // A time past the last record, or before the first one (which leaves -26), falls back to the
    // last record.
    if (startIndex < 0)
    {
      startIndex = splineData.length - 26;
    }

    int spanIndex = wholeFrames - (int)splineData[(startIndex + 0)];
    short[] offsets = seq.keyOffsets;
    int offsetIndex = (int)splineData[(startIndex + 1)];
    float blendX = 0.0F;
    float blendY = 0.0F;

    if (offsetIndex >= 0)
    {
      // keyOffsets holds an x,y pair per frame from offsetIndex, so frame 5 of a span reads
      // offsetIndex + 10 and + 11.
      int sampleIndex = offsetIndex + spanIndex * 2;
      float sx = offsets[(sampleIndex + 0)];
      float sy = offsets[(sampleIndex + 1)];

      if (sub > 0.0F)
      {
        int nextIndex = sampleIndex + 2;
        // Interpolates only when the next x is larger; sampleIndex + 3 is the next pair's y value.
        if ((nextIndex < offsets.length) && (offsets[nextIndex] > sx))
        {
          sx += (offsets[nextIndex] - sx) * sub;
          sampleIndex += 3;
          sy += (offsets[sampleIndex] - sy) * sub;
        }
      }

      blendX = sx * 3.051851E-005F;
      blendY = sy * 3.051851E-005F;
    }

    // A record holds 2 header floats, a 12-float position block and a 12-float tangent block,
    // giving the stride of 26.
    evaluateSpline(splineData, startIndex + 2, tmpPosition, blendX);
    evaluateSpline(splineData, startIndex + 14, tmpTangent, blendY);

    // Values are copied out of the shared static vectors before the next call can overwrite them.
    outTransform.setVectors(tmpPosition.x, tmpPosition.y, tmpPosition.z, tmpTangent.x, tmpTangent.y, tmpTangent.z);
    outTransform.setOffset(seq.offsetX);
    outTransform.setRange(seq.rangeMin, seq.rangeMax);
  }

  public int getCount()
  {
    return this.sequences.length;
  }

  public boolean isLooping(int sequenceIndex)
  {
    return this.sequences[sequenceIndex].looping;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Compares the resource name with the argument cast to String, so an instance equals its own
    // name.
    String name = (String)obj;
    return this.resourceName.equals(name);
  }

  @Override
  public boolean isExpired()
  {
    return this.lastUsedTime < EngineBase.getFrameCount();
  }

  @Override
  public int getMemorySize()
  {
    return this.memorySize;
  }

  @Override
  public void release()
  {
    // Drops the parsed data and returns the estimate to the budget; memorySize is zeroed, so a
    // second release returns nothing more.
    this.imageNames = null;
    this.animationNames = null;
    this.sequences = null;

    MemoryBudget.release(this.memorySize);
    this.memorySize = 0;
  }

  /**
   * An inner class, so its constructor and the Channel constructor add their array sizes to the
   * enclosing memorySize while parsing.
   */
  private final class Sequence
  {
    public int loopLength;
    public short[] indices;
    public short[] keyOffsets;
    public boolean looping;
    public boolean additive;
    public int blendMode;
    public boolean topRender;
    public Channel[] channels;
    public float[] keyframes;
    public short[] sampleTable;
    public short[] curveIndices;
    public float scrollU;
    public float scrollV;
    public float offsetX;
    public float rangeMin;
    public float rangeMax;
    public int effectId;

    public Sequence(DataInputStream in)
      throws Exception
    {
      short count = in.readShort();
      // Each short array is charged 2 bytes per element and each float array 4; channels charge
      // for their own arrays.
      CompositeSprite.this.memorySize += 2 * count;
      this.indices = new short[count];
      for (int i = 0; i < count; i++)
      {
        this.indices[i] = in.readShort();
      }

      count = in.readShort();
      CompositeSprite.this.memorySize += 2 * count;
      this.sampleTable = new short[count];
      for (int i = 0; i < count; i++)
      {
        this.sampleTable[i] = in.readShort();
      }

      count = in.readShort();
      CompositeSprite.this.memorySize += 2 * count;
      this.curveIndices = new short[count];
      for (int i = 0; i < count; i++)
      {
        this.curveIndices[i] = in.readShort();
      }

      count = in.readShort();
      CompositeSprite.this.memorySize += 4 * count;
      this.keyframes = new float[count];
      for (int i = 0; i < count; i++)
      {
        this.keyframes[i] = in.readFloat();
      }

      count = in.readShort();
      CompositeSprite.this.memorySize += 2 * count;
      this.keyOffsets = new short[count];
      for (int i = 0; i < count; i++)
      {
        this.keyOffsets[i] = in.readShort();
      }

      count = in.readShort();
      this.channels = new Channel[count];
      for (int i = 0; i < count; i++)
      {
        this.channels[i] = new Channel(in);
      }

      // The scalar settings follow the arrays in this fixed order, and reading them out of order
      // would misalign every later sequence.
      this.loopLength = in.readShort();
      this.looping = in.readBoolean();
      this.additive = in.readBoolean();
      this.blendMode = in.readShort();
      this.topRender = in.readBoolean();
      this.scrollU = in.readFloat();
      this.scrollV = in.readFloat();
      this.offsetX = in.readFloat();
      this.rangeMin = in.readFloat();
      this.rangeMax = in.readFloat();
      this.effectId = in.readShort();
    }
  }

  private final class Channel
  {
    public boolean smooth;
    public int frameCount;
    public float[] curveData;
    public float[] poseData;
    public short[] samples;
    public float[] offsets;
    public int quality;

    public Channel(DataInputStream in)
      throws Exception
    {
      this.smooth = in.readBoolean();
      this.frameCount = in.readShort();
      // The count read is a number of records, and multiplying by 17 keeps curveData a whole
      // number of records.
      this.curveData = new float[in.readShort() * 17];
      CompositeSprite.this.memorySize += 4 * this.curveData.length;
      for (int i = 0; i < this.curveData.length; i++)
      {
        this.curveData[i] = in.readFloat();
      }

      this.poseData = new float[in.readShort()];
      CompositeSprite.this.memorySize += 4 * this.poseData.length;
      for (int i = 0; i < this.poseData.length; i++)
      {
        this.poseData[i] = in.readFloat();
      }

      this.offsets = new float[in.readShort()];
      CompositeSprite.this.memorySize += 4 * this.offsets.length;
      for (int i = 0; i < this.offsets.length; i++)
      {
        this.offsets[i] = in.readFloat();
      }

      this.samples = new short[in.readShort()];
      CompositeSprite.this.memorySize += 2 * this.samples.length;
      for (int i = 0; i < this.samples.length; i++)
      {
        this.samples[i] = in.readShort();
      }

      // A signed byte, compared against the Quality setting in drawState and preload.
      this.quality = in.readByte();
    }
  }
}
