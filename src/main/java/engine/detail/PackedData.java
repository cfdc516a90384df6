package engine.detail;

import adapter.AdaResource;

import common.BufferUtils;

import engine.MemoryBudget;
import engine.ScriptThread;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Constant tables of a script package, decoded from one resource and cached by path.
 */
public final class PackedData implements Cacheable
{

    //~ Data members -----------------------------------------------------------

    public String[]   strings;       // 常量字符串表
    public String[][] stringArrays;     // 常量字符串数组表
    public int[][]    intArrays;  // 常量整形数组表
    public short[][]  shortArrays;    // 常量短整形数组表

    private String    path;         // 数据路径
    private int       byteSize;     // 当前数据包大小

    public static PackedData load( String path )
    {
        PackedData result = new PackedData( );

        try (DataInputStream dis = new DataInputStream(AdaResource.getResourceContent(path)))
        {
            int len = dis.readInt( );
            // The key is the decimal text of the length: 1234 gives the bytes of "1234".
            byte[] key = String.valueOf( len ).getBytes( );

            // Reserves twice the payload before allocating and decoding it.
            MemoryBudget.tryReserve( len * 2 );

            byte[] bytes = new byte[len];

            dis.readFully( bytes );
            dis.close( );

            // Decodes in place; the tables below are parsed from the decoded bytes.
            BufferUtils.decode( bytes, key );

            DataInputStream input = new DataInputStream(new ByteArrayInputStream(
                        bytes));

            int byteSize = 0;
            // All counts are signed 16-bit, so a count above 32767 reads negative and array
            // creation throws.
            String[] stringTable = new String[input.readShort( )];

            for ( int i = 0; i < stringTable.length; i++ )
            {
                stringTable[i] = input.readUTF( );
                // Size is an estimate: 40 bytes per string plus 2 per character, so "abc" counts
                // 46.
                byteSize += 40;
                byteSize += 2 * stringTable[i].length( );
            }

            // This pool is reached only through the indices in stringArrays and is not kept
            // afterwards.
            String[] sTable = new String[input.readShort( )];

            for ( int i = 0; i < sTable.length; i++ )
            {
                sTable[i] = input.readUTF( );
                byteSize += 40;
                byteSize += 2 * sTable[i].length( );
            }

            String[][] stringArray = new String[input.readShort( )][];

            for ( int i = 0; i < stringArray.length; i++ )
            {
                String[] sArry = new String[input.readShort( )];

                byteSize += 2 * sArry.length;

                for ( int j = 0; j < sArry.length; j++ )
                {
                    sArry[j] = sTable[input.readShort( )];
                }

                stringArray[i] = sArry;
            }

            int[][] intArray = new int[input.readShort( )][];

            for ( int i = 0; i < intArray.length; i++ )
            {
                int[] iArry = new int[input.readShort( )];

                byteSize += 4 * iArry.length;

                for ( int j = 0; j < iArry.length; j++ )
                {
                    iArry[j] = input.readInt( );
                }

                intArray[i] = iArry;
            }

            short[][] shortArray = new short[input.readShort( )][];

            for ( int i = 0; i < shortArray.length; i++ )
            {
                int num = input.readShort( );

                byteSize += 2 * num;

                short[] sArry = new short[num];

                for ( int j = 0; j < num; j++ )
                {
                    sArry[j] = input.readShort( );
                }

                shortArray[i] = sArry;
            }

            result.strings       = stringTable;
            result.stringArrays     = stringArray;
            result.intArrays  = intArray;
            result.shortArrays    = shortArray;
            result.byteSize = byteSize;
            input.close( );
            result.path = path;

            MemoryBudget.reserve( byteSize );
        }
        catch ( Exception ex )
        {
            // The cause is dropped; any failure becomes EngineException 1 with the path.
            throw new engine.EngineException(1, "Don't load " + path);
        }

        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        // Matches a path String, which is how the cache looks packages up.
        return path.equals( obj );
    }

    @Override
    public boolean isExpired( )
    {
        // Stays cached only while ScriptThread reports a function for this path.
        return !ScriptThread.hasFunction( path );
    }

    @Override
    public int getMemorySize( )
    {
        return byteSize;
    }

    @Override
    public void release( )
    {
        strings       = null;
        stringArrays     = null;
        intArrays  = null;
        shortArrays    = null;

        MemoryBudget.release( byteSize );
        byteSize = 0;
    }
}
