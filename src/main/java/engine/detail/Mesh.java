/*
 * Loads a mesh resource in two stages and draws it with OpenGL ES 2.0. The constructor reads the
 * header, per-submesh texture and bone tables, and a short array. For the vertex blocks it only
 * skips the bytes and records their offset and size. On the first draw, uploadBuffers reopens the
 * resource, seeks back to that offset, dequantizes positions, normals, UVs, an extra per-vertex
 * block and indices into BufferPool.buffer, and uploads each as a GL buffer. Meshes are cached
 * through BufferPool by resource name. release queues buffer ids that deleteAllBuffers later
 * deletes with a live GL context. A resource whose leading flag is set is instead parsed entirely
 * as an extend.NavMesh.
 */
package engine.detail;

import adapter.AdaEGL20;
import adapter.AdaResource;

import android.opengl.GLES20;

import common.BufferUtils;
import common.IntStack;
import common.ObjectList;

import engine.Effect;
import engine.EngineBase;
import engine.EngineException;
import engine.MemoryBudget;
import engine.RenderQueue;
import engine.ShaderManager;
import engine.SpriteImage;

import ext.Matrix;
import ext.Vector3;

import extend.Animator;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;

public class Mesh implements Cacheable
{
    //~ Static -----------------------------------------------------------------

    /** 可显示缓存区. */
    private static ObjectList drawList   = new ObjectList( );
    /**
     * Static and shared by all meshes: release only pushes five buffer ids here, and the GL
     * objects are deleted when deleteAllBuffers runs.
     */
    private static ObjectList deleteQueue = new ObjectList( ); //放用完后要删除的缓存区的资源
    /**
     * Scratch vector shared by all meshes, reused by isVisible for the transformed center.
     */
    private static Vector3    v          = new Vector3( );

    //~ Data members -----------------------------------------------------------

    private boolean translucent; //半透明
    private boolean doubleSided; //双面
    private boolean lit;         //光照
    private Vector3 center;      //网格中心
    private float   radius;      //网格半径
    private short[] indices;          //模型使用模块
    private int   lastUsedTime;       //最近使用时间
    private int   positionBuffer = 0; //顶点缓冲区
    private int   normalBuffer = 0;   //法线缓冲区
    private int   uvBuffer = 0;       //UV缓冲区
    private int   colorBuffer = 0;    //颜色缓冲区
    private int   indexBuffer = 0;    //顶点索引缓冲区
    private int   memorySize;         //占用内存大小的缓存
    private int   totalBytes;
    private String resourceName;      //模型资源路径
    private int   dataOffset;//顶点数据距流末尾的字节数
    /**
     * Three ints per submesh: texture slot in the textures array, then the two offsets that
     * fillDrawBatch scales into indexOffset and count.
     */
    private int[]   triangleIndices;    //纹理序号 tvId cvId
    private int[][] boneIndices;        //顶点影响的骨头数组
    private boolean hasRanges;

    /**
     * Set only when the resource is a navigation mesh. In that case none of the render fields are
     * filled.
     */
    private extend.NavMesh navMesh;

    //~ Constructors -----------------------------------------------------------

    /** Constructor for Mesh. 从资源路径加载模型*/
    public Mesh( String modelID )
    {
        try
        {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(modelID)));

            // Asks MemoryBudget for twice the undecoded stream size before parsing.
            MemoryBudget.tryReserve( dis.available( ) * 2 );

            int  version = dis.readInt( );

            // The first int must equal 120, otherwise loading fails through the catch below.
            if ( version != 120 )
            {
                throw new RuntimeException( "Mesh version error " + modelID );
            }

            // 开头标志为真时整个资源交给extend.NavMesh读取
            if ( dis.readBoolean( ) )
            {
                navMesh       = new extend.NavMesh( dis );
                // The navigation mesh supplies its own size, and the rest of the stream is not
                // read.
                memorySize    = navMesh.getSize( );
                dis.close( );
                this.resourceName = modelID;

                return;
            }

            translucent = dis.readBoolean( );
            doubleSided = dis.readBoolean( );
            lit         = dis.readBoolean( );
            center      = new Vector3( dis.readFloat( ), dis.readFloat( ), dis.readFloat( ) );
            radius      = dis.readFloat( );
            // Bytes left in the stream right after the header. uploadBuffers seeks to this same
            // point by skipping available() minus this value.
            dataOffset = dis.available( );

            float[] k = new float[3];
            float[] b = new float[3];

            for ( int i = 0; i < 3; i++ )
            {
                k[i] = dis.readFloat( );
                b[i] = dis.readFloat( );
            }

            // 支持新格式改变顶点为short传递
            int len = (dis.readInt( ) * 3) * 2;

            // Each vertex block is a count followed by data that is skipped here. totalBytes adds
            // the size the data will take as floats: 100 positions skip 100 × 3 × 2 = 600 bytes
            // and add 1200.
            totalBytes += len * 2;
            dis.skipBytes( len );

            // Normals are one signed byte per axis, so 100 normals skip 300 bytes and add 1200.
            len = (dis.readInt( ) * 3) * 1;
            totalBytes += len * 4;
            dis.skipBytes( len );

            float[] u = new float[2];
            float[] v = new float[2];

            for ( int i = 0; i < 2; i++ )
            {
                u[i] = dis.readFloat( );
                v[i] = dis.readFloat( );
            }

            // UVs are two shorts per vertex: 100 UVs skip 400 bytes and add 800.
            len = (dis.readInt( ) * 2) * 2;
            totalBytes += len * 2;
            dis.skipBytes( len );
            
            // Four bytes per entry, later expanded to four floats. hasRanges records whether the
            // block is non-empty.
            len = (dis.readInt( ) * 4) * 1;
            totalBytes += len * 4;
            dis.skipBytes( len );
            hasRanges = (len > 0);

            len = (dis.readInt( ) * 3) * 2;
            totalBytes += len * 2;
            dis.skipBytes( len ); //顶点索引三元组

            int geoIndexCount = dis.readInt( ); // 每个子网格：纹理序号、tv偏移、cv偏移和骨头下标

            triangleIndices = new int[geoIndexCount * 3];
            boneIndices     = new int[geoIndexCount][];

            // For each submesh, three ints are followed by a short count of signed bone bytes.
            // Negative entries are kept here and skipped when joint matrices are copied.
            for ( int i = 0; i < geoIndexCount; i++ )
            {
                int  index = i * 3;

                triangleIndices[index + 0] = dis.readInt( );
                triangleIndices[index + 1] = dis.readInt( );
                triangleIndices[index + 2] = dis.readInt( );

                int   n    = dis.readShort( );
                int[] geod = new int[n];

                for ( int j = 0; j < n; j++ )
                {
                    geod[j] = dis.readByte( );
                }

                boneIndices[i] = geod;
            }

            // memorySize counts two bytes per submesh table entry plus two per short in indices.
            // This is what MemoryBudget reserves and release frees.
            memorySize += triangleIndices.length * 2;

            int k0 = dis.readInt( );

            indices = new short[k0];

            for ( int i = 0; i < k0; i++ )
            {
                indices[i] = dis.readShort( );
            }

            memorySize += k0 * 2;

            dis.close( );
            this.resourceName = modelID;

            MemoryBudget.reserve( memorySize );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace(System.out);
            // Any failure, including a bad version or a short stream, is printed and rethrown as
            // EngineException code 1 naming the resource.
            throw new EngineException(1, "Don't load " + modelID);
        }
    }

    //~ Methods ----------------------------------------------------------------

    public static Mesh load( String name )
    {
        // Returns the cached mesh for this name or creates one. Either way it stamps the current
        // frame, which is the only place lastUsedTime changes.
        Mesh mesh = (Mesh) BufferPool.find( name );

        if ( mesh == null )
        {
            mesh = new Mesh( name );

            mesh.lastUsedTime = EngineBase.getFrameCount( );
            BufferPool.add( mesh );
        }
        else
        {
            mesh.lastUsedTime = EngineBase.getFrameCount( );
        }

        return mesh;
    }

    /**
     * Draws the current RenderQueue tag texture as a shadow. It does nothing outside the opaque
     * pass or without a tag. The size is scale divided by the sprite's source width, drawn one
     * layer above the current one, with the matrix pushed and popped around it.
     */
    public static void renderShadow( AdaEGL20 gl, float scale )
    {
        //透明体无法产生投影
        if (!RenderQueue.isDrawingOpaque())
        {
            return;
        }

        String texturePath = RenderQueue.getTag( );

        if (texturePath == null)
        {
            return;
        }

        //按贴图宽度换算阴影的缩放
        SpriteImage shadow = SpriteImage.fromCache( texturePath );
        gl.pushMatrix( );

        if(BufferUtils.beginShadow(gl,  scale / shadow.getSourceWidth( 0 ),RenderQueue.peekLayerIndex() + 1))
        {
            RenderQueue.enqueueLayerCommand( gl, SpriteImage.fromCache( texturePath ), 0 );
        }

        gl.popMatrix( );
    }

    /**
     * Needs a GL context, so buffers released elsewhere are deleted only here. Each queued entry
     * holds five ids, and zero ids are passed along unchanged.
     */
    public static void deleteAllBuffers( AdaEGL20 gl )
    {
        for ( int i = 0; i < deleteQueue.size( ); i++ )
        {
            int[] buffers = (int[]) deleteQueue.get( i );

            gl.glDeleteBuffers( buffers.length, buffers, 0 );
        }

        deleteQueue.clear( );
    }

    /**
     * 为每个子网格填充绘制参数，返回第一个子网格是否带透明贴图.
     */
    private boolean fillDrawBatch( AdaEGL20 gl, MatrixBuffer jointMatrix,
        String[] textureGroup )
    {
        // Fills the static drawList with one DrawParams per submesh, so the list is valid only
        // until the next mesh's batch.
        int faceCount = triangleIndices.length / 3;
        drawList.clear( );

        //首次绘制时才上传顶点缓冲
        if ( positionBuffer == 0 )
        {
            // positionBuffer is zero until the first upload, so vertex data goes to the GPU lazily
            // on the first draw.
            uploadBuffers( gl );
        }

        boolean hasAlpha = false;

        for ( int i = 0; i < faceCount; i++ )
        {
            DrawParams dp = BufferUtils.obtainDrawParams( );
            drawList.add( dp );

            int id = i * 3;

            // A tv value of 10 gives an indexOffset of 60, that is 10 × 3 × 2, and a cv value of 4
            // gives a count of 12.
            int tvOffset = triangleIndices[id + 1] * 2 * 3;
            int cvOffset = triangleIndices[id + 2] * 3;

            SpriteImage sprite = SpriteImage.fromCache(
                    textureGroup[triangleIndices[id + 0]] );
            // Each submesh looks up its texture path by slot in textures, and takes both the
            // colour and the alpha texture ids from the cached sprite.
            dp.texture = sprite.getTextureId( gl );
            dp.texture2 = sprite.getAlphaTextureId( gl );

            if ( jointMatrix != null )
            {
                // Only for skinned draws: the submesh's bone list is copied as skeletonMap, and
                // each listed joint's matrix is placed in its own slot.
                int[] geod = boneIndices[i];

                System.arraycopy(geod, 0, dp.skeletonMap, 0, geod.length);
                dp.skeletonMapCount      = geod.length;

                int cache = 0;

                for ( int k = 0; k < geod.length; k++ )
                {
                    if ( geod[k] < 0 )
                    {
                        continue;
                    }

                    // Copies the 16 floats of joint geod[k] into slot k, the index the vertices
                    // use: joint 2 is read at offset 32.
                    System.arraycopy(
                        jointMatrix.getValues( ), geod[k] * 16, dp.matrices, (k * 16), 16);
                    cache++;
                }

                // Counts only non-negative entries, so when a negative entry sits between valid
                // ones the filled slots are not contiguous.
                dp.matrixCount = cache;
            }

            dp.positionBuffer = positionBuffer;
            dp.normalBuffer = normalBuffer;
            dp.texCoordBuffer = uvBuffer;
            // The extra per-vertex block stored in colorBuffer is passed to the renderer as the
            // bone buffer.
            dp.boneBuffer = colorBuffer;
            dp.indexBuffer = indexBuffer;
            dp.indexOffset = tvOffset;
            dp.count = cvOffset;
        }

        // Only the first submesh decides hasAlpha: it is true when that submesh's sprite has an
        // alpha texture id above zero.
        if ( ( (DrawParams) drawList.get( 0 ) ).texture2 > 0 )
        {
            hasAlpha = true;
        }

        return hasAlpha;
    }

    /**
     * Runs once per mesh, from fillDrawBatch. It reopens the resource and decodes each vertex
     * block into the shared BufferPool.buffer, clearing and flipping it around every block.
     */
    private void uploadBuffers( AdaEGL20 gl )
    {
        try ( DataInputStream dis = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(resourceName))) )
        {
            MemoryBudget.tryReserve( dis.available( ) * 2 );

            // Other queued GPU deletions are done first, before new buffers are created.
            SpriteImage.deleteQueued( gl );
            Effect.deleteMeshBuffers( gl );

            // Skipping available() minus dataOffset lands on the byte where the constructor
            // recorded dataOffset, so the reads below match the skipped blocks.
            dis.skipBytes( dis.available( ) - dataOffset );

            int len;
            float[] k = new float[3];
            float[] b = new float[3];

            for ( int i = 0; i < 3; i++ )
            {
                k[i] = dis.readFloat( );
                b[i] = dis.readFloat( );
            }

            len = dis.readInt( );
            ( (Buffer) BufferPool.buffer ).clear( );

            for ( int i = 0; i < len; i++ )
            {
                for ( int j = 0; j < 3; j++ )
                {
                    // Each axis is dequantized as offset plus scale times a short: k = 1.0, b =
                    // 0.5 and a raw value of 4 give 3.0.
                    BufferPool.buffer.putFloat( k[j] + b[j] * dis.readShort( ) );
                }
            }

            ( (Buffer) BufferPool.buffer ).flip( );
            positionBuffer = SpriteImage.uploadBuffer( gl,
                    34962, BufferPool.buffer );

            len = dis.readInt( );
            ( (Buffer) BufferPool.buffer ).clear( );

            for ( int i = 0; i < len; i++ )
            {
                for ( int j = 0; j < 3; j++ )
                {
                    // Multiplying by 0.0078125 divides the signed byte by 128, so 64 becomes 0.5
                    // and values fall between -1 and 127/128.
                    BufferPool.buffer.putFloat( dis.readByte( ) * 0.0078125f );
                }
            }

            ( (Buffer) BufferPool.buffer ).flip( );

            // An empty normal block uploads nothing and normalBuffer stays 0. The same holds for
            // colorBuffer below.
            if ( BufferPool.buffer.limit( ) > 0 )
            {
                normalBuffer = SpriteImage.uploadBuffer( gl,
                        34962, BufferPool.buffer );
            }

            float[] u = new float[2];
            float[] v = new float[2];

            for ( int i = 0; i < 2; i++ )
            {
                u[i] = dis.readFloat( );
                v[i] = dis.readFloat( );
            }

            len = dis.readInt( );
            ( (Buffer) BufferPool.buffer ).clear( );

            for ( int i = 0; i < len; i++ )
            {
                for ( int j = 0; j < 2; j++ )
                {
                    // UVs use the same offset plus scale times short scheme, with one pair of
                    // factors per component.
                    BufferPool.buffer.putFloat( u[j] + v[j] * dis.readShort( ) );
                }
            }

            ( (Buffer) BufferPool.buffer ).flip( );
            uvBuffer = SpriteImage.uploadBuffer( gl, 34962,
                    BufferPool.buffer );
            len = dis.readInt( );

            ( (Buffer) BufferPool.buffer ).clear( );

            // Four bytes per entry: even positions are kept as read and odd positions are scaled
            // by 0.01, so bytes 3 and 50 become 3.0 and 0.5.
            for ( int i = 0; i < (len * 4); i++ )
            {
                float f = (float) dis.readByte( );

                if ( (((i & 1) == 1)) )
                {
                    f = f * 0.01f;
                }

                BufferPool.buffer.putFloat( f );
            }

            ( (Buffer) BufferPool.buffer ).flip( );

            if ( BufferPool.buffer.limit( ) > 0 )
            {
                colorBuffer = SpriteImage.uploadBuffer( gl,
                        34962, BufferPool.buffer );
            }

            // 顶点索引
            len = dis.readInt( );

            ( (Buffer) BufferPool.buffer ).clear( );

            // Three shorts per count are copied unchanged into the buffer.
            for ( int i = 0; i < (len * 3); i++ )
            {
                BufferPool.buffer.putShort( dis.readShort( ) );
            }

            ( (Buffer) BufferPool.buffer ).flip( );
            indexBuffer = SpriteImage.uploadBuffer( gl, 34962,
                    BufferPool.buffer );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace(System.out);
            throw new EngineException(1, "Don't load " + resourceName);
        }
    }

    /**
     * Returns the navMesh.
     * @return NavMesh
     */

    public extend.NavMesh getNavMesh( )
    {
        return navMesh;
    }

    /**
     * Skips the draw when the current alpha is below 0.01 or the bounding sphere is culled.
     */
    public void draw( AdaEGL20 gl, MatrixBuffer jointMatrix, String[] textures )
    {
        float[] color = gl.getColor( );

        //不可见不绘制
        if ( (color[3] < 0.01f) || !isVisible(gl, jointMatrix) )
        {
            return;
        }

        //不透明时直接绘制，否则交给渲染队列
        if ( ( !(color[3] < 1) ) && (!translucent || doubleSided || lit) )
        {
            // Drawn immediately only at full alpha and when the mesh is opaque, double-sided or
            // lit. Blending is requested only when all three flags are set. Every other case is
            // handed to RenderQueue.
            drawMesh(gl, jointMatrix, textures,translucent && doubleSided && lit);

            if(jointMatrix == null)
            {
                if(indices.length > 0)
                {
                    // Static meshes cast a shadow sized by twice the larger of indices[5] and
                    // indices[7]. Skinned meshes cast none.
                    renderShadow(gl,Math.max(indices[5],indices[7]) * 2);
                }
            }
        }
        else
        {
            RenderQueue.enqueueMesh(gl, this, jointMatrix, textures);
        }
    }

    public void drawMesh(AdaEGL20 gl,MatrixBuffer jointMatrix,String[] textures,boolean blend)
    {
        // Does nothing while Renderer reports dirty. When blend is set, the blend function and
        // depth writes are changed around the draw, and afterwards the saved additive-blend flag
        // is restored.
        Renderer program = ShaderManager.getCurrentShader();
        if(Renderer.isDirty())
        {
            return;
        }

        boolean addBlend = gl.isAddBlend();
        if (blend)
        {
            gl.glBlendFunc(774, 768);
            gl.glEnable(GLES20.GL_BLEND);
            gl.glDepthMask(false);
        }

        boolean hasAlpha = fillDrawBatch(gl, jointMatrix, textures);

        if (jointMatrix != null)
        {
            // A joint matrix selects drawOpaque, and its absence selects drawLightmapped. Both
            // receive the static drawList filled just before.
            program.drawOpaque(gl, drawList,translucent,doubleSided,lit, hasAlpha);
        }
        else
        {
            program.drawLightmapped(gl, drawList,translucent,doubleSided,lit, hasAlpha);
        }
        
        if(blend)
        {
            gl.setAddBlend(addBlend);
            gl.glDisable(GLES20.GL_BLEND);
            gl.glDepthMask(true);
        }
    }
    
    /**
     * Hands indices to Animator.emitFrameEvents with the arguments 0 and 7. An empty array emits
     * nothing.
     */
    public void collectIndices(IntStack iset)
    {
        if(indices.length < 1)
        {
            return;
        }

       Animator.emitFrameEvents(iset,indices,0,7);
    }

    public boolean isVisible(AdaEGL20 gl,MatrixBuffer jointMatrix)
    {
        // The scale factor is the length of the matrix's column m01, m11, m21, so a uniform scale
        // of 2 doubles the tested radius. The center is transformed into the shared scratch
        // vector.
        Matrix matrix = gl.getViewModelMatrix();

        // 取缩放后的半径
        float radiu = (float) Math.sqrt(matrix.m01 * matrix.m01 + matrix.m11 * matrix.m11 + matrix.m21 * matrix.m21);
        matrix.transform(v.set(center));

        return RenderQueue.checkVisible(v, radius * radiu);
    }

    /**
     * Returns the translucent.
     * @return boolean
     */
    public boolean isTranslucent()
    {
        return translucent;
    }

    @Override
    public boolean equals( Object obj )
    {
        // Compared against a resource name String; a non-String argument throws
        // ClassCastException.
        String name = (String) obj;

        return resourceName.equals( name );
    }

    @Override
    public boolean isExpired( )
    {
        // A mesh expires as soon as a frame passes without load being called for it.
        return ( lastUsedTime < EngineBase.getFrameCount( ) );
    }

    @Override
    public int getMemorySize( )
    {
        // Reports totalBytes, the float-size estimate of the vertex blocks, rather than
        // memorySize, which is what MemoryBudget holds.
        return totalBytes;
    }

    @Override
    public void release( )
    {
        // A non-zero positionBuffer means GL buffers exist, so their ids are queued for
        // deleteAllBuffers. An unuploaded mesh queues nothing.
        if ( positionBuffer != 0 )
        {
            deleteQueue.push( new int[] {
                    positionBuffer, normalBuffer, uvBuffer, colorBuffer, indexBuffer
                } );
        }

        navMesh   = null;

        triangleIndices    = null;

        boneIndices  = null;

        MemoryBudget.release( memorySize );
        memorySize = 0;
        totalBytes = 0;
    }
}
