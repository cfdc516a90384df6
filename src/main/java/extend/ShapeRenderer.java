/*
 * Draws lines, rectangles, arcs and polylines with the current shader. Each draw fills a static
 * direct float buffer with vertex coordinates and passes it to Renderer.drawBuffer with a GL
 * primitive mode and a vertex range. Every draw does nothing while Renderer.isDirty() is true.
 * drawArc needs the unit-circle table that initCircleTable fills, and it reshapes that table
 * through the matrix stack instead of computing new points. rectBuffer is shared and rewritten by
 * every other draw.
 */
package extend;

import adapter.AdaEGL20;

import android.opengl.GLES20;

import common.BufferUtils;
import common.ObjectList;

import engine.MemoryBudget;
import engine.ShaderManager;
import engine.detail.JsValue;
import engine.detail.Renderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ShapeRenderer
{
    /** 圆心加0到360度共361个圆周点，每点两个float */
    private static ByteBuffer circleBuffer = BufferUtils.allocate(2896);
    /**
     * Holds 256 floats, i.e. 128 vertices; drawPolyline grows it for a longer line.
     */
    private static ByteBuffer rectBuffer = BufferUtils.allocate(1024);

    /**
     * Call this once before drawArc. It charges both buffers to MemoryBudget and writes 362
     * vertices, 2896 bytes, which exactly fills circleBuffer.
     */
    public static void initCircleTable()
    {
        MemoryBudget.reserve(circleBuffer.capacity());
        MemoryBudget.reserve(rectBuffer.capacity());
        // 添加圆心坐标
        circleBuffer.putFloat(0);circleBuffer.putFloat(0);
        // 从0开始，到360度
        for(int deg = 0; deg <= 360; deg++)
        {
            // 单位圆上每一度的坐标
            double rad = Math.toRadians(deg);
            circleBuffer.putFloat((float) Math.cos(rad)); circleBuffer.putFloat((float) Math.sin(rad));
        }
        ((Buffer) circleBuffer).flip();
    }

    public static void drawLine(AdaEGL20 graphics, float x1, float y1, float x2, float y2)
    {
        Renderer program = ShaderManager.getCurrentShader();
        if(Renderer.isDirty())
        {
            return;
        }
        ((Buffer) rectBuffer).clear();
        rectBuffer.putFloat(x1 );
        rectBuffer.putFloat(y1 );
        rectBuffer.putFloat(x2 );
        rectBuffer.putFloat(y2 );
        ((Buffer) rectBuffer).flip();
        program.drawBuffer(graphics, rectBuffer, GLES20.GL_LINES, 0, 2);
    }

    public static void drawRect(AdaEGL20 graphics, float x, float y, float width, float height, int mode)
    {
        Renderer program = ShaderManager.getCurrentShader();
        if(Renderer.isDirty())
        {
            return;
        }
        ((Buffer) rectBuffer).clear();
        // 四个角的顶点
        rectBuffer.putFloat(x + width); rectBuffer.putFloat(y + height); // 2
        rectBuffer.putFloat(x); rectBuffer.putFloat(y + height); // 1
        rectBuffer.putFloat(x); rectBuffer.putFloat(y); // 0
        rectBuffer.putFloat(x + width); rectBuffer.putFloat(y); // 3
        ((Buffer) rectBuffer).flip();
        // The four corners go around the rectangle in order, so mode decides the result: for
        // example, a triangle fan fills it and a line loop outlines it.
        program.drawBuffer(graphics, rectBuffer, mode, 0, 4);
    }

    public static void drawArc(AdaEGL20 graphics, int x, int y, int radius, int begin, int sweep, int mode)
    {
        Renderer program = ShaderManager.getCurrentShader();
        if(Renderer.isDirty())
        {
            return;
        }
        graphics.pushMatrix();
        graphics.translate(x, y, 0);
        // rotate turns the table so its degree 0 lands on begin, and scale stretches the unit
        // circle to radius; popMatrix below restores the caller's matrix.
        graphics.rotate(begin, 0, 0, 1.0f);
        graphics.scale(radius, radius, 1.0f);
        // 线条时跳过圆心只取圆周的点，否则从圆心开始并多取两个点
        int offset = 0; int length = 2;
        if(mode == GLES20.GL_LINE_STRIP)
        {
            // A line strip starts at vertex 1, degree 0, and takes sweep + 1 circle points.
            offset = 1; length = 1;
        }
        // Only the size of sweep is used and it is capped at 360. Example: sweep 90 on a mode
        // other than a line strip gives 2 + 90 = 92 vertices, the center plus degrees 0 to 90.
        length += Math.min(360, Math.abs(sweep));
        program.drawBuffer(graphics, circleBuffer, mode, offset, length);
        graphics.popMatrix();
    }

    public static void drawPolyline(AdaEGL20 graphics, ObjectList list, int mode)
    {
        Renderer program = ShaderManager.getCurrentShader();
        if(Renderer.isDirty())
        {
            return;
        }
        // Each coordinate takes 4 bytes, and the buffer is only ever enlarged, reserving just the
        // added bytes. Example: 300 numbers need 1200 bytes, so the 1024-byte buffer is replaced
        // and 176 more bytes are reserved.
        if(rectBuffer.capacity() < list.size() * 4)
        {
            MemoryBudget.reserve(list.size() * 4 - rectBuffer.capacity());
            rectBuffer = BufferUtils.allocate(list.size() * 4);
        }
        ((Buffer) rectBuffer).clear();
        // list holds flat x, y pairs, and each int from getNumber is written as a float. An odd
        // last number is written but not drawn, because the vertex count is list.size() / 2.
        for(int vertex = 0; vertex < list.size(); vertex++)
        {
            // 依次写入坐标值
            rectBuffer.putFloat(((JsValue) list.get(vertex)).getNumber());
        }
        ((Buffer) rectBuffer).flip();
        program.drawBuffer(graphics, rectBuffer, mode, 0, list.size() / 2);
    }

}
