/*
 * Locates resource files for the app, under an external-storage directory named after the
 * app_name_en string. initialize must run first: it sets the context, creates the directories and
 * loads resource.map. getResourceContent tries, in order, the update and resource directories and
 * the expansion file when patching is on, then a language asset folder, then a plain asset or an
 * entry inside a numbered .pak asset. Lookup failures give null rather than throwing.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.g02.expansionhelper.SimpleExpansionHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

public class AdaResource
{
	public static final String ResourceDirectory = "resource";
	public static final String UpdateDirectory = "update";
	
	/**
	 * A path naming a file is left alone. Otherwise the directory is removed recursively and
	 * recreated empty.
	 */
	public static void clearDirectory(String directoryName)
	{
		File file = new File(directory + directoryName);
		if(file.isFile())
			return;
		delDirectory(file);
		file.mkdirs();
	}
	
	/**
	 * Depth-first, so children are deleted before their directory, which must be empty for the
	 * delete to succeed.
	 */
	private static void delDirectory(File file)
	{
		if(file.isDirectory())
		{
			File[] files = file.listFiles();
			for(int i = 0; i < files.length; i++)
			{
				delDirectory(files[i]);
			}
		}
		file.delete();
	}
	
	public static void deleteFile(String fileName)
	{
		new File(directory + fileName).delete();
	}
	
	// binary search over (hash, pack, offset) triples sorted by hash
	private static int findMapping(String fileName)
	{
		int fileHash = fileName.hashCode();
		int lo = 0;
		int hi = (resMapping.length / 3) - 1;
		int res = -1;
		while(lo <= hi)
		{
			int md = lo + ((hi - lo) >> 1);
			res = md * 3;
			int n = resMapping[res];
			if(fileHash == n)
			{
				return res + 1;
			}
			else if(fileHash > n)
				lo = md + 1;
			else
				hi = md - 1;
		}
		return -1;
	}
	
	public static String getBaseDirectory()
	{
		return directory;
	}
	
	public static Context getContext()
	{
		return context;
	}
	
	public static InputStream getFileContent(String fileName)
	{
		try
		{
			return new FileInputStream(directory + fileName);
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
			return null;
		}
	}
	
	public static String[] getFileList(String directoryName)
	{
		return new File(directory + directoryName).list();
	}
	
	/**
	 * Available blocks times block size on the external storage volume, in bytes.
	 */
	public static long getFreeSpace()
	{
		StatFs statF = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = statF.getBlockSize();
		long freeBlocks = statF.getAvailableBlocks();
		return freeBlocks * blockSize; 
	}
	
	/**
	 * Zero-pads to four digits, for example 7 → "0007.pak" and 1234 → "1234.pak".
	 */
	private static String getMappingPath(int n)
	{
		String path = null;
		if(n < 10)
			path = "000" + n;
		else if(n < 100)
			path = "00" + n;
		else if(n < 1000)
			path = "0" + n;
		else
			path = "" + n;
		path += ".pak";
		return path;
	}
	
	public static InputStream getResourceContent(String fileName)
	{
		if(usePatch)
		{
			String path = UpdateDirectory + "/" + fileName;
			if(fileIsExist(path))
			{
				return getFileContent(path);
			}
			
			path = ResourceDirectory + "/" + fileName;
			if(fileIsExist(path))
			{
				return getFileContent(path);
			}
			
			InputStream is = SimpleExpansionHelper.getInstance((Activity)context).getOBBInputStream(directory + path);
			if(is != null)
				return is;
		}
		
		if(language != null)
		{
			try
			{
				if(fileSet.contains(fileName))
				{
					return context.getAssets().open(language + "/" + fileName);
				}
			}
			catch(Exception e)
			{
			}
		}
		
		try
		{
			// With no map loaded, the file name is opened as a plain asset. An unmapped name makes
			// findMapping return -1, and the resulting index error is caught below, so the method
			// returns null.
			if(resMapping == null)
				return context.getAssets().open(fileName);
			
			int index = findMapping(fileName);
			InputStream is = context.getAssets().open(getMappingPath(resMapping[index]));
			is.skip(resMapping[index + 1]);
			
			boolean packed = false;
			// A .wav with under 256 KB left after the skip, or a shader .fs/.vs file, is stored
			// length-prefixed and read whole into memory. Other entries are returned as the open
			// pack stream, positioned at the entry.
			if(fileName.endsWith(".wav") && is.available() < 256 * 1024 || fileName.endsWith(".fs") || fileName.endsWith(".vs"))
				packed = true;
			if(!packed)
				return is;
			
			int len = readInt(is);
			int read = is.read(packBuffer, 0, len);
			is.close();
			is = new ByteArrayInputStream(packBuffer, 0, read);
			return is;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Big-endian 32-bit read; any byte at end of stream gives EOFException.
	 */
	private static int readInt(InputStream is) throws IOException
	{
		int b1 = is.read();
		int b2 = is.read();
		int b3 = is.read();
		int b4 = is.read();
		if((b1 | b2 | b3 | b4) < 0)
			throw new EOFException();
		return (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
	}
	
	public static void initialize(Context ctx)
	{
		context = ctx;
		String name = context.getString(context.getResources().getIdentifier("app_name_en", "string", context.getPackageName()));
		directory = Environment.getExternalStorageDirectory() + "/" + name + "/";
		new File(directory).mkdirs();
		new File(directory + ResourceDirectory).mkdirs();
		new File(directory + UpdateDirectory).mkdirs();
		
		try
		{
			// resource.map is a count followed by that many (hash, pack, offset) triples. If the
			// asset is missing, resMapping stays null and packBuffer is never allocated.
			DataInputStream dis = new DataInputStream(new BufferedInputStream(context.getAssets().open("resource.map")));
			resMapping = new int[dis.readInt() * 3];
			for(int i = 0; i < resMapping.length; i++)
				resMapping[i] = dis.readInt();
			dis.close();
			packBuffer = new byte[256 * 1024 + 1024];
		}
		catch(Exception e)
		{
		}
	}
	
	public static boolean fileIsExist(String fileName)
	{
		return new File(directory + fileName).exists();
	}
	
	/**
	 * Checks the two patch directories and the base asset or mapping only; the expansion file and
	 * the language folder are not consulted.
	 */
	public static boolean resourceIsExist(String fileName)
	{
		if(usePatch)
		{
			String path = ResourceDirectory + "/" + fileName;
			if(fileIsExist(path) || fileIsExist(UpdateDirectory + "/" + fileName))
				return true;
		}
		
		try
		{
			if(resMapping == null)
			{
				context.getAssets().open(fileName).close();
				return true;
			}
			return findMapping(fileName) >= 0;
		}
		catch(Exception e)
		{
		}
		return false;
	}
	
	public static void setFileContent(String fileName, byte[] buffer, boolean append)
	{
		try
		{
			FileOutputStream fos = new FileOutputStream(directory + fileName, append);
			fos.write(buffer);
			fos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * Caches the names in the lang asset folder so getResourceContent opens only listed files from
	 * it. A listing failure, or passing null, turns language lookup off.
	 */
	public static void useLanguage(String lang)
	{
		if(lang != null)
		{
			try
			{
				fileSet = new HashSet<String>();
				String[] arr = context.getAssets().list(lang);
				for(int i = 0; i < arr.length; i++)
					fileSet.add(arr[i]);
			}
			catch(Exception e)
			{
				lang = null;
			}
		}
		language = lang;
	}
	
	public static void usePatch(boolean use)
	{
		usePatch = use;
	}
	
	private static int[] resMapping;
	private static byte[] packBuffer;
	private static String directory;
	private static boolean usePatch;
	private static String language;
	private static HashSet<String> fileSet;
	protected static Context context;
}
