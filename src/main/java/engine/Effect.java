/*
 * Loads small binary descriptors naming an optional skeleton, an optional mesh and a list of layer
 * names, caches them, and draws the mesh with the skeleton's matrices. Skeleton draws pose the
 * skeleton first, from one sequence or a blend of two, render it, then pass its matrix buffer and
 * the resolved layer names to Mesh.draw. Layer names go through NodeOverride on each draw, and
 * changed sets are written into a static ring of 64 arrays shared by all instances. Skeleton and
 * mesh are fetched through their own load calls on each use.
 */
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

public class Effect implements Cacheable 
{
	private static ResourceCache cache = new ResourceCache(64 * 1024, 128 * 1024);
	static 
	{
		MemoryBudget.register(cache);
	}
	private String path;
	private String skeletonName;
	private String meshName;
	private String[] layerNames;
	/**
	 * Static like nameIndex and nameSets, so every instance's layer resolution overwrites the same
	 * result.
	 */
	private static NodeOverride tmpResult;
	private static int nameIndex;
	/**
	 * 64 arrays of 16 names each; an effect with more than 16 layers cannot be resolved into them.
	 */
	private static String[][] nameSets;
	private int memorySize;
	private int lastUsed;

	static 
	{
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
			// Same reserve-then-parse scheme as Animation, with format version 120.
			MemoryBudget.tryReserve(dis.available() * 2);
			if (dis.readInt() != 120) 
			{
				throw new RuntimeException("Module version error " + name);
			}
			// Skeleton and mesh names are each preceded by a presence flag; an absent one stays
			// null, and getSkeleton or getMesh then return null.
			if (dis.readBoolean()) 
			{
				this.skeletonName = dis.readUTF();
				memorySize += skeletonName.length() * 2;
			}
			if (dis.readBoolean()) 
			{
				this.meshName = dis.readUTF();
				memorySize += meshName.length() * 2;
			}
			layerNames = new String[dis.readShort()];
			for (int i = 0; i < layerNames.length; i++) 
			{
				layerNames[i] = dis.readUTF();
				memorySize += layerNames[i].length() * 2;
			}
			// Fixed 64 added for the instance itself.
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

	/**
	 * Also clears the PoseCache and Skeleton caches.
	 */
	public static void clearCache() 
	{
		cache.clear();
		PoseCache.clearCache();
		Skeleton.clearCache();
	}

	/**
	 * Resolves every layer through NodeOverride with frame -1. If any result is a different String
	 * object than the stored name, the filled array is returned and the ring advances, so it
	 * survives the next 63 changed resolutions; if none differ, the stored layerNames array itself
	 * is returned.
	 */
	private String[] resolveLayerNames(ObjectList state) 
	{
		boolean changed = false;
		String[] dst = nameSets[nameIndex];
		for (int i = 0; i < layerNames.length; i++) 
		{
			NodeOverride.resolveOverride(layerNames[i], -1, state, tmpResult);
			dst[i] = tmpResult.name;
			// Identity comparison, not equals.
			changed = changed || layerNames[i] != tmpResult.name;
		}
		if (changed) 
		{
			nameIndex = (nameIndex + 1) % nameSets.length;
			return dst;
		}
		return layerNames;
	}

	public static void deleteMeshBuffers(AdaEGL20 adaEGL20) 
	{
		Mesh.deleteAllBuffers(adaEGL20);
	}

	/**
	 * Draws the mesh with no skeleton matrices; meshName must be set.
	 */
	public void drawEffect(AdaEGL20 adaEGL20, ObjectList state) 
	{
		Mesh m = getMesh();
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
	 * skeletonName and meshName must be set.
	 */
	public void drawRange(AdaEGL20 adaEGL20, int sequence, int time, ObjectList state) 
	{
		Skeleton anim = getSkeleton();
		anim.updateSequence(sequence, time);
		anim.renderSequence(adaEGL20, sequence, time);
		Mesh m = getMesh();
		m.draw(adaEGL20, anim.getMatrixBuffer(), resolveLayerNames(state));
	}

	public void drawAtOffset(AdaEGL20 adaEGL20, int sequence, int time, float offsetX, float offsetY, float offsetZ, ObjectList state) 
	{
		boolean needsTransform = offsetX != 0 || offsetY != 0 || offsetZ != 0;
		if (needsTransform) 
		{
			adaEGL20.pushMatrix();
			adaEGL20.translate(offsetX, offsetY, offsetZ);
		}
		drawRange(adaEGL20, sequence, time, state);
		if (needsTransform) 
		{
			adaEGL20.popMatrix();
		}
	}

	/**
	 * Blends the two sequences by fraction, then renders with sequence B's index and time.
	 */
	public void drawFrame(AdaEGL20 adaEGL20, int sequenceA, int timeA, int sequenceB, int timeB, float fraction, ObjectList state) 
	{
		Skeleton anim = getSkeleton();
		anim.blendSequences(sequenceA, timeA, sequenceB, timeB, fraction);
		anim.renderSequence(adaEGL20, sequenceB, timeB);
		Mesh m = getMesh();
		m.draw(adaEGL20, anim.getMatrixBuffer(), resolveLayerNames(state));
	}

	public void drawWithOffset(AdaEGL20 adaEGL20, int sequenceA, int timeA, int sequenceB, int timeB, float fraction, int offsetX, int offsetY, int offsetZ, ObjectList state) 
	{
		boolean needsTransform = offsetX != 0 || offsetY != 0 || offsetZ != 0;
		if (needsTransform) 
		{
			adaEGL20.pushMatrix();
			adaEGL20.translate(offsetX, offsetY, 0);
		}
		drawFrame(adaEGL20, sequenceA, timeA, sequenceB, timeB, fraction, state);
		if (needsTransform) 
		{
			adaEGL20.popMatrix();
		}
	}

	/**
	 * With a skeleton the skeleton supplies the values; otherwise the mesh's indices are pushed,
	 * which needs a mesh.
	 */
	public void applyEvents(IntStack dst, int sequence, int time) 
	{
		Skeleton anim = getSkeleton();
		if (anim != null) 
		{
			anim.applyEffects(dst, sequence, time);
			return;
		}
		Mesh m = getMesh();
		m.collectIndices(dst);
	}

	/**
	 * No-op without a skeleton.
	 */
	public void applyTrack(IntStack dst, int sequence, int time, boolean loopMode) 
	{
		Skeleton anim = getSkeleton();
		if (anim == null) 
		{
			return;
		}
		anim.applyConstraints(dst, sequence, time, loopMode);
	}

	public String getSkeletonName() 
	{
		return skeletonName;
	}

	public Skeleton getSkeleton() 
	{
		// Goes through Skeleton.load on every call rather than holding a reference.
		return skeletonName != null ? Skeleton.load(skeletonName) : null;
	}

	/**
	 * Calls ensureLoaded on each layer sprite, preloads the skeleton's model, loads the mesh, then
	 * calls Mesh.deleteAllBuffers through deleteMeshBuffers.
	 */
	public void preload(AdaEGL20 adaEGL20) 
	{
		for (int i = 0; i < layerNames.length; i++) 
		{
			SpriteImage.fromCache(layerNames[i]).ensureLoaded(adaEGL20);
		}
		Skeleton anim = getSkeleton();
		if (anim != null) 
		{
			anim.preloadModel(adaEGL20);
		}
		getMesh();
		Effect.deleteMeshBuffers(adaEGL20);
	}

	public String getMeshName() 
	{
		return meshName;
	}

	public Mesh getMesh() 
	{
		return meshName != null ? Mesh.load(meshName)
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
		// Same release pattern as Animation, zeroing memorySize after returning it.
		layerNames = null;
		skeletonName = null;
		meshName = null;
		MemoryBudget.release(memorySize);
		memorySize = 0;
	}
}
