/*
 * Loads a compiled script package from a resource. It reads a length-prefixed payload, decodes it
 * with a key built from that length, then parses in order a function-name table, a string pool,
 * per-function string constants given as pool indices, per-function int constants and per-function
 * short instruction arrays. A rough byte estimate is reserved in MemoryBudget and freed by
 * release. As a Cacheable entry it is matched by path and expires once ScriptThread no longer has
 * a function for that path.
 */
package engine.detail;

import adapter.AdaResource;

import common.BufferUtils;

import engine.MemoryBudget;
import engine.ScriptThread;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class PackedData implements Cacheable
{

    //~ Data members -----------------------------------------------------------

    public String[]   functionNames; // 函数名表
    public String[][] stringConsts;  // 每个函数的常量字符串表
    public int[][]    intConsts;     // 每个函数的常量整形表
    public short[][]  code;          // 每个函数的指令表

    private String    path;         // 数据路径
    /**
     * Estimated footprint: 40 plus 2 per character for each string, and the element size for each
     * constant and instruction.
     */
    private int       byteSize;     // 当前数据包大小

    public static PackedData load( String path )
    {
        PackedData result = new PackedData( );

        try (DataInputStream dis = new DataInputStream(AdaResource.getResourceContent(path)))
        {
            int len = dis.readInt( );
            // The key is the payload length written as decimal text.
            byte[] key = String.valueOf( len ).getBytes( );

            MemoryBudget.tryReserve( len * 2 );

            byte[] bytes = new byte[len];

            dis.readFully( bytes );
            dis.close( );

            // Decoding must change the array in place, because the bytes are read from the same
            // array afterwards.
            BufferUtils.decode( bytes, key );

            DataInputStream input = new DataInputStream(new ByteArrayInputStream(
                        bytes));

            int byteSize = 0;
            // All counts are signed shorts, so a count above 32767 reads as negative. The array
            // allocation then fails, and the catch turns that into EngineException.
            String[] functionNames = new String[input.readShort( )];

            for ( int i = 0; i < functionNames.length; i++ )
            {
                functionNames[i] = input.readUTF( );
                // A five-character name adds 40 + 10 = 50 to byteSize.
                byteSize += 40;
                byteSize += 2 * functionNames[i].length( );
            }

            // This pool is reached only through the indices in stringConsts and is not kept
            // afterwards.
            String[] stringPool = new String[input.readShort( )];

            for ( int i = 0; i < stringPool.length; i++ )
            {
                stringPool[i] = input.readUTF( );
                byteSize += 40;
                byteSize += 2 * stringPool[i].length( );
            }

            String[][] stringConsts = new String[input.readShort( )][];

            for ( int i = 0; i < stringConsts.length; i++ )
            {
                // Each table's length is read separately. Nothing checks that it matches the
                // number of function names.
                String[] consts = new String[input.readShort( )];

                byteSize += 2 * consts.length;

                for ( int j = 0; j < consts.length; j++ )
                {
                    // Each constant refers to a string already read into the pool, so repeated
                    // strings share one object.
                    consts[j] = stringPool[input.readShort( )];
                }

                stringConsts[i] = consts;
            }

            int[][] intConsts = new int[input.readShort( )][];

            for ( int i = 0; i < intConsts.length; i++ )
            {
                int[] consts = new int[input.readShort( )];

                byteSize += 4 * consts.length;

                for ( int j = 0; j < consts.length; j++ )
                {
                    consts[j] = input.readInt( );
                }

                intConsts[i] = consts;
            }

            short[][] code = new short[input.readShort( )][];

            for ( int i = 0; i < code.length; i++ )
            {
                int num = input.readShort( );

                byteSize += 2 * num;

                short[] instructions = new short[num];

                for ( int j = 0; j < num; j++ )
                {
                    instructions[j] = input.readShort( );
                }

                code[i] = instructions;
            }

            result.functionNames = functionNames;
            result.stringConsts  = stringConsts;
            result.intConsts     = intConsts;
            result.code          = code;
            result.byteSize = byteSize;
            input.close( );
            result.path = path;

            MemoryBudget.reserve( byteSize );
        }
        catch ( Exception ex )
        {
            // Every failure, I/O included, becomes EngineException code 1 naming the path, and the
            // cause is dropped.
            throw new engine.EngineException(1, "Don't load " + path);
        }

        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        // Compares the stored path with the argument, so the entry matches a path String rather
        // than another PackedData.
        return path.equals( obj );
    }

    @Override
    public boolean isExpired( )
    {
        // Expiry depends on ScriptThread, not on time: the entry stays alive while a function for
        // its path is known there.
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
        // Drops every table and returns the reserved estimate to MemoryBudget. byteSize is zeroed
        // so the amount is not released twice.
        functionNames = null;
        stringConsts  = null;
        intConsts     = null;
        code          = null;

        MemoryBudget.release( byteSize );
        byteSize = 0;
    }
}
