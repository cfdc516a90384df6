/*
 * Keeps named key-value stores in memory and persists them as files through AdaResource, with one
 * name selected at a time. selectData must run first. Every other public call except deleteData
 * throws an EngineException when no name is selected, and deleteData swallows that error. Each
 * name maps in store to an ObjectHashMap of keys to JsValue, created by putValue or load.
 * readValue and writeValue encode a value as a type byte followed by its payload: 1 boolean, 2
 * int, 3 UTF string, 5 array, with other types written as 0 and read back as null.
 */
package extend;

import adapter.AdaResource;

import common.ObjectHashMap;
import common.ObjectList;

import engine.EngineException;
import engine.detail.JsValue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 数据存储操作
 * 支持的四种数据类型：bool, number, string, array
 * 以下类型都支持数组：bool, number, string
 */
public class DataStore
{

    /**
     * These maps and the selected name are static, so every caller shares them.
     */
    private static ObjectHashMap store = new ObjectHashMap();
    private static String dataName;

    /**
     * 删除已选文件
     */
    public static void deleteData()
    {
        try
        {
            // Any failure, including no selection or a failed file delete, is ignored, and the
            // caller gets no result either way.
            checkSelected();
            store.remove(dataName);
            AdaResource.deleteFile(dataName);
        }
        catch(Exception e)
        {
            // nothing
        }
    }

    /**
     * Also the network message codec, where array lengths are ints (intCounts).
     */
    public static void readValue(JsValue value, DataInputStream in, boolean intCounts) throws IOException
    {
        byte type = in.readByte();
        // The default case sets null without reading a payload, so an unknown type byte consumes
        // only itself.
        switch(type)
        {
            default:
                value.setNull();
                break;

            case 1:
                value.setBoolean(in.readBoolean());
                break;

            case 2:
                value.setNumber(in.readInt());
                break;

            case 3:
                value.setString(in.readUTF());
                break;

            case 5:
                // Files use a signed short count and the network codec uses an int. Reader and
                // writer must agree on intCounts, or the stream falls out of step.
                int length = intCounts ? in.readInt() : in.readShort();
                ObjectList list = new ObjectList();
                for(int i = 0; i < length; i++)
                {
                    JsValue item = new JsValue();
                    readValue(item, in, intCounts);
                    list.add(item);
                }
                value.setArray(list);
                break;
        }
    }

    public static void writeValue(JsValue value, DataOutputStream out, boolean intCounts) throws IOException
    {
        switch(value.getType())
        {
            case JsValue.JSBOOL:
                out.writeByte(1);
                out.writeBoolean(value.isTrue());
                break;

            case JsValue.JSINT:
                out.writeByte(2);
                out.writeInt(value.getNumber());
                break;

            case JsValue.JSSTR:
                out.writeByte(3);
                out.writeUTF(value.getString());
                break;

            case JsValue.JSARRY:
                out.writeByte(5);
                ObjectList list = value.getArray();
                if (intCounts) out.writeInt(list.size()); else out.writeShort(list.size());
                for(int i = 0; i < list.size(); i++)
                {
                    writeValue(((JsValue) list.get(i)), out, intCounts);
                }
                break;

            default:
                out.writeByte(0);
                break;
        }
    }

    /**
     * 将值放入键中。如果映射先前包含键的映射，则替换旧值。
     *
     * @param key  键
     * @param value 值
     */
    public static void putValue(String key, JsValue value)
    {
        checkSelected();
        ObjectHashMap data = ((ObjectHashMap) store.get(dataName));
        if(data == null)
        {
            data = new ObjectHashMap();
            store.put(dataName, data);
        }
        // A new JsValue is built from value, so the map holds its own object rather than the
        // caller's.
        data.put(key, new JsValue(value));
    }

    /**
     * 选择数据文件。之后，使用putValue() ,getValue（）等函数操作
     *
     * @param fileName 数据名
     */
    public static boolean selectData(String fileName)
    {
        if (fileName == null)
        {
            throw new EngineException(2, "Data name isn't null");
        }
        dataName = fileName;
        // This only records the name and reports whether its file exists; nothing is read until
        // load().
        return AdaResource.fileIsExist(fileName);
    }

    /**
     * 返回数据文件指定键的值 。如果没有映射指定键，将返回 null
     *
     * @param key 键
     */
    public static JsValue getValue(String key)
    {
        checkSelected();
        // Before load() or putValue() there is no map for this name, and so no value.
        ObjectHashMap data = (ObjectHashMap) store.get(dataName);
        return data == null ? null : (JsValue) data.get(key);
    }

    /**
     * 加载文件
     */
    public static boolean load()
    {
        checkSelected();
        return loadFile(dataName);
    }

    public static void removeValue(String key)
    {
        checkSelected();
        ObjectHashMap data = (ObjectHashMap) store.get(dataName);
        if (data != null)
            data.remove(key);
    }

    public static boolean save()
    {
        checkSelected();
        return saveFile(dataName);
    }

    private static void checkSelected()
    {
        if(dataName == null)
        {
            throw new EngineException(2, "Haven't select data");
        }
    }

    private static boolean loadFile(String fileName)
    {
        // The name's map is replaced before the existence check. So load() discards unsaved
        // putValue data for that name even when it returns false for a missing file.
        ObjectHashMap data = new ObjectHashMap();
        store.put(fileName, data);
        if (!AdaResource.fileIsExist(fileName))
        {
            return false;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(AdaResource.getFileContent(fileName))))
        {
            // The file layout is an int entry count, then each key as UTF followed by its value
            // with short array counts. A read error returns false but keeps the entries read so
            // far.
            int size = in.readInt();
            for(int i = 0; i < size; i++)
            {
                String key = in.readUTF();
                JsValue value = new JsValue();
                readValue(value, in, false);
                data.put(key, value);
            }
            in.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static boolean saveFile(String fileName)
    {
        // data is null when nothing was put or loaded for this name. The exception that follows is
        // caught, and save() returns false.
        ObjectHashMap data = ((ObjectHashMap) store.get(fileName));
        try
        {
            // The 7 KiB initial capacity only sizes the buffer, which grows for larger stores; the
            // file is written in one call after every entry is serialized.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024 * 7);
            DataOutputStream out = new DataOutputStream(buffer);
            ObjectHashMap.HashIterator iterator = data.keyIterator();
            out.writeInt(data.size());
            while(iterator.hasNext())
            {
                String key = (String) iterator.next();
                out.writeUTF(key);
                writeValue(((JsValue) data.get(key)), out, false);
            }
            AdaResource.setFileContent(fileName, buffer.toByteArray(), false);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

}
