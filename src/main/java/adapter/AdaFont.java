/*
 * Draws text through OpenGL by rendering glyphs one at a time with an Android Paint into cells of
 * a single luminance-alpha atlas texture, then building a vertex buffer and a texture-coordinate
 * buffer for each requested string. Per-glyph metrics come from the font.def resource through
 * AdaResource and are picked through code-point ranges. Glyphs in the atlas live in a
 * most-recently-used linked list, indexed by charMap, and their cell ids come from the free stack.
 * When the atlas fills, the oldest glyphs are evicted and clear is set, so cached string buffers,
 * whose coordinates may now point at reused cells, are dropped on the next checkStrMap call. Every
 * GL call goes through the AdaEGL20 passed in, so callers must hold a current GL context.
 */
package adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class AdaFont
{
	/**
	 * Map key for a code point. One shared instance, the key field, is re-pointed with setKey for
	 * lookups so no object is allocated, while appendNode stores a fresh instance, because
	 * changing a key that sits inside the map would break it.
	 */
	private class CharKey
	{
		public CharKey() {}
		public CharKey(int c)
		{
			ch = c;
		}
		
		@Override
		public int hashCode()
		{
			return ch;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof CharKey && ch == ((CharKey)obj).ch;
		}
		
		public CharKey setKey(int c)
		{
			ch = c;
			return this;
		}
		
		public int ch;
	}
	
	/**
	 * Entry of the doubly linked usage list: head is the most recently used glyph and tail the
	 * least. The last field points toward head, next toward tail, and id is the atlas cell the
	 * glyph occupies.
	 */
	private class Node
	{
		@Override
		public boolean equals(Object obj)
		{
			return ch == ((Node)obj).ch;
		}
		
		public Node(int c, int i)
		{
			ch = c;
			id = i;
		}
		
		public int ch;
		public int id;
		public Node last;
		public Node next;
	}
	
	private class Data
	{
		/**
		 * Scales one glyph's font-relative metrics to pixels for the unpadded font size. The box
		 * is rounded up and padded by Side on every edge, and the texture extent is that box
		 * divided by the atlas size. For example, fontSize 28 and dw 0.5 give ceil(14)+4 = 18 px,
		 * and on a 512-wide atlas tw = 18/512 = 0.03515625.
		 */
		public Data(DataInputStream dis, int fontSize, float w, float h) throws IOException
		{
			// the two leading fields are read but not used
			dis.readBoolean();
			dis.readFloat();
			cw = dis.readFloat();
			dw = dis.readFloat();
			dh = dis.readFloat();
			by = dis.readFloat();
			dx = dis.readFloat();
			dw = (float)Math.ceil(dw * fontSize) + Side * 2;
			dh = (float)Math.ceil(dh * fontSize) + Side * 2;
			tw = dw / w;
			th = dh / h;
			dx = (float)Math.floor(dx * fontSize);
			by = (float)Math.ceil(by * fontSize);
			cw *= fontSize;
		}
		
		public float dx;
		public float by;
		public float dw;
		public float dh;
		public float tw;
		public float th;
		public float cw;
	}
	
	/**
	 * Reads the range table and then the metric table from font.def, then sizes the atlas grid.
	 * Any read failure becomes a RuntimeException, so a font without its definition cannot be
	 * built.
	 */
	public AdaFont(int fontSize, int width, int height, int strBufferSize)
	{
		Typeface tf = Typeface.createFromAsset(AdaResource.getContext().getAssets(), "font.bin");
		try
		{
			DataInputStream dis = new DataInputStream(AdaResource.getResourceContent("font.def"));
			rangeArray = new int[dis.readInt()];
			for(int i = 0; i < rangeArray.length; i++)
				rangeArray[i] = dis.readInt();
			dataArray = new Data[dis.readInt()];
			for(int i = 0; i < dataArray.length; i++)
				dataArray[i] = new Data(dis, fontSize, width, height);
			dis.close();
		}
		catch(Exception e)
		{
			throw new RuntimeException("Don't load font.dat");
		}
		
		// From here fontSize means the cell side, which is the text size plus Border; only Paint
		// and Data use the raw size.
		this.fontSize = fontSize + Border;
		sourceW = width;
		sourceH = height;
		// Number of whole cells in the atlas. For example, a 512x512 atlas with text size 28 gives
		// cells of 32, so 16*16 = 256 cells.
		limit = (width / this.fontSize) * (height / this.fontSize);
		bitmap = Bitmap.createBitmap(this.fontSize, this.fontSize, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		paint = new Paint();
		paint.setTypeface(tf);
		paint.setTextSize(fontSize);
		paint.setAntiAlias(true);
		paint.setColor(0xffffffff);
		
		// Stack of free cell ids with top as its size. Filling it in descending order makes pops
		// hand out 0, 1, 2 and so on.
		free = new int[limit];
		for(int i = 0; i < limit; i++)
			free[i] = limit - i - 1;
		top = limit;
		this.strBuffer = strBufferSize;
	}
	
	public float charWidth(int ch)
	{
		Data d = getData(ch);
		return d.cw;
	}
	
	/**
	 * On a miss, the result is stored under a new CharKey, because the shared key is re-pointed on
	 * the next lookup.
	 */
	public int[] getDrawData(AdaEGL20 egl, int ch)
	{
		int[] data = strMap.get(key.setKey(ch));
		if(data == null)
		{
			data = bufferStr(egl, String.valueOf(ch), new CharKey(ch));
		}
		return data;
	}
	
	public int[] getDrawData(AdaEGL20 egl, String str)
	{
		int[] data = strMap.get(str);
		if(data == null)
		{
			data = bufferStr(egl, str, str);
		}
		return data;
	}
	
	/**
	 * Releases the atlas and forgets every glyph and cell assignment. It forces clear so the
	 * string buffers, whose texture coordinates refer to the old atlas, are deleted right away;
	 * the next glyph request rebuilds the texture.
	 */
	public void clearTexture(AdaEGL20 egl)
	{
		if(textureID != 0)
		{
			genBuffer[0] = textureID;
			egl.glDeleteTextures(1, genBuffer, 0);
			textureID = 0;
		}
		charMap.clear();
		head = tail = null;
		for(int i = 0; i < limit; i++)
		{
			free[i] = limit - i - 1;
		}
		top = limit;
		clear = true;
		checkStrMap(egl);
	}
	
	public void destroy()
	{
		bitmap.recycle();
	}
	
	/**
	 * Has an effect only after an eviction, a clearTexture call or a full string budget has set
	 * clear. It resets the budget counter and deletes all cached string buffers, so callers run it
	 * at a point where no old draw data is still in use.
	 */
	public void checkStrMap(AdaEGL20 egl)
	{
		if(!clear)
			return;
		curBuffer = 0;
		clear = false;
		clearStr(egl);
	}
	
	/**
	 * Lays out str along one line from x = 0 and uploads two triangles per visible glyph. The
	 * result is {atlas texture, vertex VBO, texcoord VBO, vertex count}, and it is cached in
	 * strMap under key. Each glyph adds 48 bytes to vBuf and to tBuf, whose 24576 bytes hold 512
	 * glyphs.
	 */
	private int[] bufferStr(AdaEGL20 egl, String str, Object key)
	{
		int len = str.length();
		// Integer division, so a space advances half the raw text size; for example, 32 - 4 = 28
		// gives 14 px.
		float spaceW = (fontSize - Border) / 2;
		((Buffer)vBuf).clear();
		((Buffer)tBuf).clear();
		
		float last = 0;
		int skip = 0;
		for(int i = 0; i < len; i++)
		{
			char ch = str.charAt(i);
			// Control characters and spaces add no quad, and skip counts them so the vertex count
			// covers only drawn glyphs.
			if(ch < ' ')
			{
				skip++;
				continue;
			}
			if(ch == ' ')
			{
				skip++;
				last += spaceW;
				continue;
			}
			int texID = getTextureID(egl, ch);
			Data d = getData(ch);
			float x1 = last + d.dx - Side;
			// Vertical offsets are measured against the baseline of the fallback entry
			// dataArray[0], so every glyph in a string shares one baseline.
			float y1 = dataArray[0].by - d.by - Side;
			float x2 = x1 + d.dw;
			float y2 = y1 + d.dh;
			// textureData holds an (x, y) pair per cell, so the cell id is doubled to index it.
			texID <<= 1;
			float tx1 = textureData[texID + 0];
			float ty1 = textureData[texID + 1];
			float tx2 = tx1 + d.tw;
			float ty2 = ty1 + d.th;
			
			vBuf.putFloat(x1).putFloat(y1);
			vBuf.putFloat(x1).putFloat(y2);
			vBuf.putFloat(x2).putFloat(y2);
			
			vBuf.putFloat(x1).putFloat(y1);
			vBuf.putFloat(x2).putFloat(y2);
			vBuf.putFloat(x2).putFloat(y1);
			
			tBuf.putFloat(tx1).putFloat(ty1);
			tBuf.putFloat(tx1).putFloat(ty2);
			tBuf.putFloat(tx2).putFloat(ty2);
			
			tBuf.putFloat(tx1).putFloat(ty1);
			tBuf.putFloat(tx2).putFloat(ty2);
			tBuf.putFloat(tx2).putFloat(ty1);
			
			last += d.cw;
		}
		((Buffer)vBuf).flip();
		((Buffer)tBuf).flip();
		
		// Reading textureID after the loop picks up the atlas that getTextureID may have built for
		// this string.
		int[] data = new int[4];
		len -= skip;
		data[0] = textureID;
		data[1] = buildBuffer(egl, GLES20.GL_ARRAY_BUFFER, vBuf);
		data[2] = buildBuffer(egl, GLES20.GL_ARRAY_BUFFER, tBuf);
		data[3] = len * 6;
		
		// The budget check runs before this string is counted, so the string that crosses
		// strBuffer is still cached, and the cache is flushed on the next checkStrMap.
		if(curBuffer >= strBuffer)
			clear = true;
		strMap.put(key, data);
		curBuffer += len;
		
		return data;
	}
	
	/**
	 * Uploads the flipped buffer from its position up to its limit as a static VBO and returns the
	 * new name. It uses the shared genBuffer, so the value must be read before another generate
	 * call.
	 */
	private static int buildBuffer(AdaEGL20 egl, int target, ByteBuffer buffer)
	{
		egl.glGenBuffers(1, genBuffer, 0);
		egl.glBindBuffer(target, genBuffer[0]);
		egl.glBufferData(target, buffer.limit(), buffer, GLES20.GL_STATIC_DRAW);
		return genBuffer[0];
	}
	
	/**
	 * Creates a zero-filled atlas at two bytes per texel with linear filtering and edge clamping,
	 * then rebinds the texture that bindTexture reported as bound before.
	 */
	private int buildTexture(AdaEGL20 egl)
	{
		egl.glGenTextures(1, genBuffer, 0);
		int curID = egl.bindTexture(GLES20.GL_TEXTURE_2D, genBuffer[0]);
		egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		ByteBuffer buffer = getNativeByteBuffer(sourceW * sourceH * 2);
		egl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, sourceW, sourceH, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, buffer);
		egl.bindTexture(GLES20.GL_TEXTURE_2D, curID);
		return genBuffer[0];
	}
	
	/**
	 * Builds the atlas and precomputes the normalized top-left corner of every cell. For example,
	 * with 16 columns of 32 px on a 512 atlas, cell 17 gets (32/512, 32/512) = (0.0625, 0.0625).
	 */
	private void buildTextureBuffer(AdaEGL20 egl)
	{
		textureID = buildTexture(egl);
		int colCount = sourceW / fontSize;
		textureData = new float[limit * 2];
		int index = 0;
		for(int i = 0; i < limit; i++)
		{
			int intX = i % colCount;
			int intY = (i / colCount);
			float x = fontSize * intX;
			float y = fontSize * intY;
			x /= sourceW;
			y /= sourceH;
			textureData[index++] = x;
			textureData[index++] = y;
		}
	}
	
	private void clearStr(AdaEGL20 egl)
	{
		// Each value holds the two VBO names at indices 1 and 2; the shared atlas at index 0 is
		// not deleted here.
		for(int[] value : strMap.values())
			egl.glDeleteBuffers(2, value, 1);
		strMap.clear();
	}
	
	/**
	 * rangeArray holds triples of (first code, end code exclusive, base index), and the loop's i
	 * += 2 plus i++ steps one triple at a time. Codes outside every range fall back to entry 0.
	 */
	private Data getData(int ch)
	{
		for(int i = 0; i < rangeArray.length; i++)
		{
			int min = rangeArray[i + 0];
			int max = rangeArray[i + 1];
			if(ch >= min && ch < max)
			{
				// The +1 skips the fallback entry. For example, the triple (32, 127, 0) maps 'A'
				// (65) to 65 - 32 + 0 + 1 = 34.
				return dataArray[ch - min + rangeArray[i + 2] + 1];
			}
			i += 2;
		}
		return dataArray[0];
	}
	
	private static ByteBuffer getNativeByteBuffer(int len)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(len);
		byteBuffer.order(ByteOrder.nativeOrder());
		return byteBuffer;
	}
	
	/**
	 * Moves a cached glyph to the head of the usage list. When the node is tail, the list is
	 * re-terminated at its predecessor, and a node already at head is left in place.
	 */
	private Node getNode(int ch)
	{
		Node node = charMap.get(key.setKey(ch));
		if(node != null && node != head)
		{
			if(node != tail)
			{
				node.last.next = node.next;
				node.next.last = node.last;
			}
			else
			{
				tail = tail.last;
				tail.next = null;
			}
			node.last = null;
			node.next = head;
			head.last = node;
			head = node;
		}
		return node;
	}
	
	private int getTextureID(AdaEGL20 egl, int ch)
	{
		if(textureID == 0)
			buildTextureBuffer(egl);
		
		Node node = getNode(ch);
		if(node != null)
			return node.id;
		
		// When full, the least recently used glyphs are evicted down to three quarters of the
		// capacity, and their cells go back to the free stack. For example, limit 256 evicts 64
		// glyphs, leaving 192.
		if(charMap.size() == limit)
		{
			while(charMap.size() > limit - (limit >> 2))
			{
				Node removeNode = removeNode();
				free[top++] = removeNode.id;
			}
			clear = true;
		}
		node = new Node(ch, free[--top]);
		appendNode(node);
		
		// Clears the previous glyph from the reused bitmap, then draws the character so its box
		// starts Side pixels into the cell.
		bitmap.setPixels(resetBuffer, 0, fontSize, 0, 0, fontSize, fontSize);
		charBuffer[0] = (char)ch;
		Data data = getData(ch);
		canvas.drawText(charBuffer, 0, 1, -data.dx + Side, data.by + Side, paint);
		((Buffer)buffer).clear();
		for(int i = 0; i < fontSize; i++)
		{
			bitmap.getPixels(pixels, 0, fontSize, 0, i, fontSize, 1);
			for(int t = 0; t < fontSize; t++)
			{
				// Each pixel becomes a white luminance byte plus its coverage alpha. This needs
				// fontSize*fontSize*2 bytes of the 4096-byte buffer, so the cell side fits up to
				// 45.
				int alpha = pixels[t] &  0xff000000;
				alpha >>>= 24;
				buffer.put((byte)0xff);
				buffer.put((byte)alpha);
			}
		}
		((Buffer)buffer).flip();
		
		int colCount = sourceW / fontSize;
		int id = node.id;
		int tid = egl.bindTexture(GLES20.GL_TEXTURE_2D, textureID);
		// The cell's pixel origin comes from its id on the grid. For example, with 16 columns of
		// 32 px, id 17 is written at (32, 32).
		egl.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, (id % colCount) * fontSize, (id / colCount) * fontSize, fontSize, fontSize, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, buffer);
		if(tid != textureID)
		{
			egl.bindTexture(GLES20.GL_TEXTURE_2D, tid);
		}
		return node.id;
	}
	
	private void appendNode(Node node)
	{
		if(head != null)
		{
			node.next = head;
			head.last = node;
			head = node;
		}
		else
		{
			head = node;
			tail = node;
		}
		charMap.put(new CharKey(node.ch), node);
	}
	
	/**
	 * Detaches and returns the least recently used glyph. With one node left, head and tail both
	 * become null.
	 */
	private Node removeNode()
	{
		Node node = tail;
		if(node != head)
		{
			tail = node.last;
			tail.next = null;
		}
		else
		{
			head = null;
			tail = null;
		}
		charMap.remove(key.setKey(node.ch));
		return node;
	}
	
	private static final int Border = 4;
	private static final int MaxFontSize = 64;
	private static final int Side = 2;
	/**
	 * These scratch buffers are static, so every AdaFont instance shares them and they must be
	 * used from a single thread.
	 */
	private static ByteBuffer buffer = ByteBuffer.allocate(MaxFontSize * MaxFontSize);
	private static int[] pixels = new int[MaxFontSize];
	private static ByteBuffer vBuf = getNativeByteBuffer(96 * 256);
	private static ByteBuffer tBuf = getNativeByteBuffer(96 * 256);
	/**
	 * All zeros, so setPixels makes the glyph bitmap fully transparent before each draw.
	 */
	private static int[] resetBuffer = new int[(MaxFontSize + 4) * (MaxFontSize + 4) * 4];
	private static int[] genBuffer = new int[1];
	
	private Canvas canvas;
	private Bitmap bitmap;
	private Paint paint;
	private int[] rangeArray;
	private Data[] dataArray;
	private char[] charBuffer = new char[1];
	private float[] textureData;
	private int textureID;
	private int[] free;
	private int top;
	private boolean clear;
	private int sourceW;
	private int sourceH;
	private int limit;
	private int fontSize;
	private HashMap<CharKey, Node> charMap = new HashMap<CharKey, Node>();
	/**
	 * String buffer cache, keyed by String or by CharKey.
	 */
	private HashMap<Object, int[]> strMap = new HashMap<Object, int[]>();
	private Node head;
	private Node tail;
	/**
	 * strBuffer is the glyph budget for cached strings before clear is set, and curBuffer is the
	 * glyph count used so far.
	 */
	private int strBuffer;
	private int curBuffer;
	private CharKey key = new CharKey();
}
