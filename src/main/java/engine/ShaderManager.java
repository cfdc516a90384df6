/*
 * Keeps a name-to-Renderer registry and the currently selected renderer. useShader switches the
 * selection by name and resets the previous renderer; release calls deleteAllPrograms on every
 * registered renderer and empties the registry, so shaders must be registered again afterward.
 * currentId is stored separately and only read and written through its accessors.
 */
package engine;

import adapter.AdaEGL20;

import common.ObjectHashMap;
import engine.detail.Renderer;

public class ShaderManager 
{
	private static ObjectHashMap shaders = new ObjectHashMap();
	private static int currentId = -1;
	private static Renderer currentShader;
	private static String currentName;

	public static int getCurrentId()
	{
		return currentId;
	}

	public static void setCurrentId(int val)
	{
		currentId = val;
	}

	public static void release(AdaEGL20 adaEGL20) 
	{
		ObjectHashMap.HashIterator iter = shaders.valueIterator();
		while (iter.hasNext()) 
		{
			Renderer shader = (Renderer) iter.next();
			shader.deleteAllPrograms(adaEGL20);
		}
		currentId = -1;
		currentName = null;
		currentShader = null;
		shaders.clear();
	}

	/**
	 * Selecting the current name is a no-op with no reset; an unregistered name throws and keeps
	 * the current selection.
	 */
	public static void useShader(String name) 
	{
		if (currentName != null && currentName.equals(name)) 
		{
			return;
		}

		Renderer shader = (Renderer) shaders.get(name);
		if (shader == null) 
		{
			throw new RuntimeException("Invalid shader " + name);
		}
		if (currentShader != null) 
		{
			currentShader.reset();
		}
		currentShader = shader;
		currentName = name;
	}

	/**
	 * Selects a registered shader at once; the render passes select "default" again.
	 */
	public static void load(String name)
	{
		if (shaders.containsKey(name))
		{
			useShader(name);
		}
	}

	public static Renderer getCurrentShader() 
	{
		return currentShader;
	}

	/**
	 * Each name can be registered once; a duplicate throws rather than replacing the existing
	 * renderer.
	 */
	public static void registerShader(String name, Renderer shader) 
	{
		if (shaders.containsKey(name)) 
		{
			throw new RuntimeException("Already register shader " + name);
		}
		shaders.put(name, shader);
	}
}
