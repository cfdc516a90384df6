/*
 * Wraps TCP for two uses. An instance holds a long-lived connection with 64 KB buffers and Nagle's
 * algorithm off, and exposes its data streams for callers to frame themselves. The static connect
 * performs a single length-prefixed request and reply on a fresh socket. Failures of connect are
 * reported through the static errorCode, which all callers share.
 */
package adapter;

import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class AdaSocket
{
	public static int getErrorCode(){ return errorCode; }
	
	public AdaSocket(String host, int port) throws SecurityException, IOException
	{
		socket = new Socket(InetAddress.getByName(host), port);
		socket.setSendBufferSize(SendBufferSize);
		socket.setReceiveBufferSize(ReceiveBufferSize);
		socket.setTcpNoDelay(true);
		dos = new DataOutputStream(socket.getOutputStream());
		dis = new DataInputStream(socket.getInputStream());
	}
	
	/**
	 * The fields are nulled only when close succeeds; a close error is swallowed and leaves them
	 * set.
	 */
	public void close() 
	{
		try
		{
			socket.close();
			dos = null;
			dis = null;
			socket = null;
		}
		catch(Exception e)
		{
		}
	}
	
	public DataInputStream getInputStream() 
	{
		return dis;
	}
	
	public DataOutputStream getOutputStream() 
	{
		return dos;
	}
	
	/**
	 * One round trip: the request is sent as a 4-byte big-endian length plus bytes, and the reply
	 * is read with the same framing, waiting at most timeOut ms for it. A failure gives null; errorCode keeps the last failure, because
	 * a successful call leaves it unchanged.
	 */
	public static byte[] connect(String host, int port, int timeOut, byte[] data)
	{
		Socket connectSocket = null;
		try
		{
			connectSocket = new Socket(InetAddress.getByName(host), port);
			connectSocket.setTcpNoDelay(true);
			connectSocket.setSoTimeout(timeOut);
		}
		catch(SecurityException e)
		{
			errorCode = Error_Security;
			return null;
		}
		catch(IOException e)
		{
			errorCode = Error_IO;
			return null;
		}
		
		try
		{
			DataOutputStream dos = new DataOutputStream(connectSocket.getOutputStream());
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
			
			DataInputStream dis = new DataInputStream(connectSocket.getInputStream());
			data = readBlock(dis, dis.readInt());
		}
		catch (Exception e)
		{
			errorCode = Error_IO;
			data = null;
		}
		
		// This step runs after both success and failure of the exchange, and a close error
		// discards even a reply that was fully read.
		try
		{
			connectSocket.close();
		}
		catch(IOException e)
		{
			errorCode = Error_IO;
			return null;
		}
		return data;
	}
	
	/**
	 * Reads exactly len bytes in pieces of at most 64 KB, since a single read may return fewer
	 * bytes than asked for. For example, len 100000 uses a 65536-byte chunk until the remainder
	 * reaches 0. A negative length or an early end of stream throws, and len 0 gives an empty
	 * array.
	 */
	private static byte[] readBlock(DataInputStream dis, int len) throws IOException
	{
		if(len < 0)
			throw new IOException("Invalid length " + len);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, ReceiveBufferSize));
		byte[] chunk = new byte[Math.min(len, ReceiveBufferSize)];
		while(len > 0)
		{
			int n = dis.read(chunk, 0, Math.min(len, chunk.length));
			if(n < 0)
				throw new EOFException();
			bos.write(chunk, 0, n);
			len -= n;
		}
		return bos.toByteArray();
	}
	
	public static final int Error_Security = 1;
	public static final int Error_IO = 2;
	public static final int SendBufferSize = 64 * 1024;
	public static final int ReceiveBufferSize = 64 * 1024;
	
	private DataOutputStream dos;
	private DataInputStream dis;
	private Socket socket;
	private static int errorCode;
}
