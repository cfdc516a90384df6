package extend;

import engine.SpriteImage;

/**
 * A sprite image reference that can cache the source width of each quad.
 */
public class ResourceRef
{
	public String name;
	public int group;
	public int slot;
	public int[] values;

	public ResourceRef(String name, int slot, int group, boolean load)
	{
		this.name = name;
		this.slot = slot;
		this.group = group;

		// Without load, values stays null.
		if(!load)
			return;
		
		SpriteImage image = resolve();
		// One source width per quad of the image.
		values = new int[image.getQuadCount()];
		for(int i = 0; i < values.length; i++)
			values[i] = image.getSourceWidth(i);
	}
	
	public SpriteImage resolve()
	{
		return SpriteImage.fromCache(name);
	}
}
