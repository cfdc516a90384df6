/*
 * Keeps a 100-slot colour palette and reads and writes script globals by name through
 * ScriptThread; each setter fills one shared JsValue and passes it to ScriptThread.setGlobal.
 */
package engine;

public final class Settings
{
    private static engine.detail.Color[] palette = new engine.detail.Color[100];
    private static engine.detail.JsValue store;

    /**
     * An empty slot gets a new black colour, so the result is never null; an index outside 0 to 99
     * throws ArrayIndexOutOfBoundsException.
     */
    public static engine.detail.Color getColor(int index)
    {
        if (palette[index]==null) palette[index]=new engine.detail.Color(0);
        return palette[index];
    }

    public static void setColorValue(int index,int rgb)
    {
        if (palette[index]==null) palette[index]=new engine.detail.Color(0);
        palette[index].set(rgb);
    }

    public static void setInt(String name,int value)
    {
        // All three setters share store, so it holds only the latest value written.
        store.setNumber(value);
        ScriptThread.setGlobal(name,store);
    }

    public static void setString(String name,String value)
    {
        store.setString(value);
        ScriptThread.setGlobal(name,store);
    }

    public static void setBoolean(String name,boolean value)
    {
        store.setBoolean(value);
        ScriptThread.setGlobal(name,store);
    }

    public static boolean getBoolean(String name)
    {
        engine.detail.JsValue global = ScriptThread.getGlobal(name);
        if (global!=null)
        {
            return global.isTrue();
        }
        return false;
    }


    public static int getInt(String name)
    {
        // A missing global reads as 0, just as getBoolean gives false and getString gives null.
        engine.detail.JsValue global = ScriptThread.getGlobal(name);
        if (global!=null)
        {
            return global.getNumber();
        }
        return 0;
    }


    public static String getString(String name)
    {
        engine.detail.JsValue global = ScriptThread.getGlobal(name);
        if (global!=null)
        {
            return global.getString();
        }
        return null;
    }

    static {
        palette[0]=new engine.detail.Color(0);
        palette[1]=new engine.detail.Color(0xFFFFFF);
        // Created here, before any setter can run.
        store=new engine.detail.JsValue();
    }
}
