package engine;

public final class Settings2
{
    private static engine.detail.Vector32[] palette = new engine.detail.Vector32[100];
    private static engine.detail.JsValue store;

    /**
     * Indices run 0 to 99; empty slots are filled with a value-0 entry on first access.
     */
    public static engine.detail.Vector32 getColor(int i)
    {
        if (palette[i]==null) palette[i]=new engine.detail.Vector32(0);
        return palette[i];
    }

    public static void setColorValue(int i,int col)
    {
        if (palette[i]==null) palette[i]=new engine.detail.Vector32(0);
        palette[i].set(col);
    }

    /**
     * Every setter passes the same store object to setGlobal, after overwriting its value.
     */
    public static void setInt(String str,int val)
    {
        store.setNumber(val);
        ScriptThread.setGlobal(str,store);
    }

    public static void setString(String str,String var)
    {
        store.setString(var);
        ScriptThread.setGlobal(str,store);
    }

    public static void setBoolean(String str,boolean var)
    {
        store.setBoolean(var);
        ScriptThread.setGlobal(str,store);
    }

    /**
     * A missing global reads as false; getInt gives 0 and getString gives null.
     */
    public static boolean getBoolean(String str)
    {
        engine.detail.JsValue shared = ScriptThread.getGlobal(str);
        if (shared!=null)
        {
            return shared.isTrue();
        }
        return false;
    }


    public static int getInt(String str)
    {
        engine.detail.JsValue shared = ScriptThread.getGlobal(str);
        if (shared!=null)
        {
            return shared.getNumber();
        }
        return 0;
    }


    public static String getString(String str)
    {
        engine.detail.JsValue shared = ScriptThread.getGlobal(str);
        if (shared!=null)
        {
            return shared.getString();
        }
        return null;
    }

    static {
        // Only slots 0 and 1 start preset.
        palette[0]=new engine.detail.Vector32(0);
        palette[1]=new engine.detail.Vector32(0xFFFFFF);
        store=new engine.detail.JsValue();
    }
}
