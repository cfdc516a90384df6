package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.IntStack;
import common.ObjectList;
import engine.detail.Cacheable;
import engine.detail.Mesh;
import engine.detail.NodeOverride;
import engine.detail.PoseCache;
import engine.detail.ResourceCache;
import engine.detail.Skeleton;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

/**
 * Parsed from a binary resource with version 120 that optionally names a Skeleton and a Mesh, plus
 * layer names.
 */
public class Effect implements Cacheable 
{
	private static ResourceCache cache = new ResourceCache(64 * 1024, 128 * 1024);
	static 
	{
		MemoryBudget.register(cache);
	}
	private String path;
	private String animName;
	private String effectName;
	private String[] layerNames;
	private static NodeOverride tmpResult;
	private static int nameIndex;
	private static String[][] nameSets;
	private int memorySize;
	private int lastUsed;

	static 
	{
		// 64 reusable name buffers of 16 entries, charged as 64 * 128 = 8192 bytes.
		nameSets = new String[64][];
		for (int i = 0; i < nameSets.length; i++) 
		{
			nameSets[i] = new String[16];
		}
		MemoryBudget.reserve(nameSets.length * 128);
		tmpResult = new NodeOverride();
	}

	private Effect(String name) 
	{
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(name))))
		{
			MemoryBudget.tryReserve(dis.available() * 2);
			if (dis.readInt() != 120) 
			{
				throw new RuntimeException("Module version error " + name);
			}
			// Each optional name is preceded by a presence flag.
			if (dis.readBoolean()) 
			{
				this.animName = dis.readUTF();
				memorySize += animName.length() * 2;
			}
			if (dis.readBoolean()) 
			{
				this.effectName = dis.readUTF();
				memorySize += effectName.length() * 2;
			}
			layerNames = new String[dis.readShort()];
			for (int i = 0; i < layerNames.length; i++) 
			{
				layerNames[i] = dis.readUTF();
				memorySize += layerNames[i].length() * 2;
			}
			memorySize += 4 * 16;
			dis.close();
			path = name;
			MemoryBudget.reserve(memorySize);
		} 
		catch (Exception e) 
		{
			e.printStackTrace(System.out);
			throw new EngineException(1, "Don't load module " + name);
		}
	}

	public static Effect load(String name) 
	{
		Effect res = (Effect) cache.get(name);
		if (res == null) 
		{
			res = new Effect(name);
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
		PoseCache.clearCache();
		Skeleton.clearCache();
	}

	public static void drawLayers(AdaEGL20 adaEGL20) 
	{
		Mesh.releaseAll(adaEGL20);
	}

	/**
	 * Results go into a rotating buffer that is reused after 64 changed calls, so a returned array
	 * is valid only until then. More than 16 layers overflows the 16-entry buffer.
	 */
	private String[] resolveLayerNames(ObjectList state) 
	{
		boolean changed = false;
		String[] dst = nameSets[nameIndex];
		for (int i = 0; i < layerNames.length; i++) 
		{
			NodeOverride.resolveOverride(layerNames[i], -1, state, tmpResult);
			dst[i] = tmpResult.name;
			// The check compares String references, so an override returning a different object
			// with equal text still counts as changed.
			changed = changed || layerNames[i] != tmpResult.name;
		}
		if (changed) 
		{
			// The buffer slot advances only when it is returned; calls with no change hand back
			// layerNames and use up no slot.
			nameIndex = (nameIndex + 1) % nameSets.length;
			return dst;
		}
		return layerNames;
	}

	public static void drawOverlay(AdaEGL20 adaEGL20) 
	{
		Mesh.deleteAllBuffers(adaEGL20);
	}

	public void drawEffect(AdaEGL20 adaEGL20, ObjectList state) 
	{
		Mesh m = getEffect();
		// A null matrix buffer draws the mesh unskinned.
		m.draw(adaEGL20, null, resolveLayerNames(state));
	}

	public void drawAt(AdaEGL20 adaEGL20, float offsetX, float offsetY, float offsetZ, ObjectList state) 
	{
		boolean needsTransform = offsetX != 0 || offsetY != 0 || offsetZ != 0;
		if (needsTransform) 
		{
			adaEGL20.pushMatrix();
			adaEGL20.translate(offsetX, offsetY, offsetZ);
		}
		drawEffect(adaEGL20, state);
		if (needsTransform) 
		{
			adaEGL20.popMatrix();
		}
	}

	/**
	 * The skeleton is posed and rendered before the mesh, which reads its matrix buffer. Both
	 * animName and effectName must be set.
	 */
	public void drawRange(AdaEGL20 adaEGL20, int min, int max, ObjectList state) 
	{
		Skeleton anim = getAnimation();
		anim.updateSequence(min, max);
		anim.renderSequence(adaEGL20, min, max);
		Mesh m = getEffect();
		m.draw(adaEGL20, anim.getMatrixBuffer(), resolveLayerNames(state));
	}

	public void drawAtOffset(AdaEGL20 adaEGL20, int min, int max, float offsetX, float offsetY, float offsetZ, ObjectList state) 
	{
		boolean needsTransform = offsetX != 0 || offsetY != 0 || offsetZ != 0;
		if (needsTransform) 
		{
			adaEGL20.pushMatrix();
			adaEGL20.translate(offsetX, offsetY, offsetZ);
		}
		drawRange(adaEGL20, min, max, state);
		if (needsTransform) 
		{
			adaEGL20.popMatrix();
		}
	}

	public void drawFrame(AdaEGL20 adaEGL20, int minA, int maxA, int minB, int maxB, float lerp, ObjectList state) 
	{
		Skeleton anim = getAnimation();
		anim.blendSequences(minA, maxA, minB, maxB, lerp);
		anim.renderSequence(adaEGL20, minB, maxB);
		Mesh m = getEffect();
		m.draw(adaEGL20, anim.getMatrixBuffer(), resolveLayerNames(state));
	}

	public void drawWithOffset(AdaEGL20 adaEGL20, int minA, int maxA, int minB, int maxB, float lerp, int offsetX, int offsetY, int offsetZ, ObjectList state) 
	{
		boolean needsTransform = offsetX != 0 || offsetY != 0 || offsetZ != 0;
		if (needsTransform) 
		{
			adaEGL20.pushMatrix();
			// offsetZ only decides whether the matrix is pushed; the translation uses x and y.
			adaEGL20.translate(offsetX, offsetY, 0);
		}
		drawFrame(adaEGL20, minA, maxA, minB, maxB, lerp, state);
		if (needsTransform) 
		{
			adaEGL20.popMatrix();
		}
	}

	/**
	 * Skeleton effects take precedence; the mesh indices are used only when there is no skeleton.
	 */
	public void applyEvents(IntStack dst, int start, int end) 
	{
		Skeleton anim = getAnimation();
		if (anim != null) 
		{
			anim.applyEffects(dst, start, end);
			return;
		}
		Mesh m = getEffect();
		m.collectIndices(dst);
	}

	public void applyTrack(IntStack dst, int minA, int maxA, boolean b) 
	{
		Skeleton anim = getAnimation();
		if (anim == null) 
		{
			return;
		}
		anim.applyConstraints(dst, minA, maxA, b);
	}

	public String getAnimName() 
	{
		return animName;
	}

	public Skeleton getAnimation() 
	{
		return animName != null ? Skeleton.load(animName) : null;
	}

	/**
	 * Calls ensureLoaded on each layer sprite, renders the skeleton meshes, loads the mesh, then
	 * calls Mesh.deleteAllBuffers through drawOverlay.
	 */
	public void dispose(AdaEGL20 adaEGL20) 
	{
		for (int i = 0; i < layerNames.length; i++) 
		{
			SpriteImage.fromCache(layerNames[i]).ensureLoaded(adaEGL20);
		}
		Skeleton anim = getAnimation();
		if (anim != null) 
		{
			anim.renderMeshes(adaEGL20);
		}
		getEffect();
		Effect.drawOverlay(adaEGL20);
	}

	public String getEffectName() 
	{
		return effectName;
	}

	public Mesh getEffect() 
	{
		return effectName != null ? Mesh.load(effectName)
				: null;
	}

	/**
	 * Same name match as Animation.equals.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		String other = (String) obj;
		return path.equals(other);
	}

	@Override
	public boolean isExpired() 
	{
		return lastUsed < EngineBase.getFrameCount();
	}

	@Override
	public int getMemorySize() 
	{
		return memorySize;
	}

	@Override
	public void release() 
	{
		layerNames = null;
		animName = null;
		effectName = null;
		MemoryBudget.release(memorySize);
		memorySize = 0;
	}
}
