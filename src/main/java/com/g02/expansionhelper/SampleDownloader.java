/*
 * Tracks delivery of one main expansion (OBB) file and extracts it into a resource folder on
 * external storage. onCreate either starts the Play downloader service or validates a file that is
 * already there. Service callbacks (onServiceConnected, onDownloadStateChanged,
 * onDownloadProgress) update shared fields that callers poll through getDownloadStep,
 * getTotalLength and getProcessedLength. After delivery, checkUnzipToResourceFolder compares a
 * version kept in SharedPreferences with the expected version, together with an "unziped" marker
 * file, and re-extracts when they differ. getFileInputStreamFromOBB reads single entries straight
 * from the OBB zip instead.
 */
package com.g02.expansionhelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class SampleDownloader implements IDownloaderClient
{
	private static final String LOG_TAG = "LVLDownloader";
	/**
	 * Opened lazily by the first getFileInputStreamFromOBB call and reused for every later lookup.
	 */
	private ZipResourceFile mObbZipFile = null;

	private static class XAPKFile
	{
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize)
        {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

	/**
	 * Holds exactly one entry. The version 9, size 0 values are replaced by setOBBinfos, and the
	 * unzip and lookup code read only index 0.
	 */
	private static final XAPKFile[] xAPKS = {new XAPKFile(true, 9, 0)};

	private static final String EXP_PATH = "/Android/obb/";

	private int mState;

	private IDownloaderService mRemoteService;
	private IStub mDownloaderClientStub;
	

	/**
	 * Measured in units of 256 bytes, because onDownloadProgress shifts the byte counts right by 8
	 * before storing them.
	 */
	private int mTotalLength = 0;
	private int mProcessedLength = 0;
	/**
	 * Polled by callers. The code sets 1 while downloading, 3 once the files are present or
	 * extraction starts, 4 on any failure or stop, and 5 once extraction is done or already
	 * recorded.
	 */
	private int mDownloadStep = 1;
	
	public int getDownloadStep()
	{
		return mDownloadStep;
	}
	
	public int getTotalLength()
	{
		return mTotalLength;
	}
	
	public int getProcessedLength()
	{
		return mProcessedLength;
	}

	private void setState(int newState)
	{
		if (mState != newState)
		{
			mState = newState;
		}
	}

	private void setButtonPausedState(boolean paused)
	{
		mStatePaused = paused;
	}

    public void setOBBinfos(boolean isMain, int fileVersion, long fileSize){
        xAPKS[0] = new XAPKFile(isMain, fileVersion, fileSize);
    }

	/**
	 * True only when every xAPKS entry exists under its expansion file name with the expected
	 * size, as checked by Helpers.doesFileExist.
	 */
	boolean expansionFilesDelivered()
	{
		for (XAPKFile xf : xAPKS)
		{
			String fileName = Helpers.getExpansionAPKFileName(mActivity, xf.mIsMain, xf.mFileVersion);
			if (!Helpers.doesFileExist(mActivity, fileName, xf.mFileSize, false))
				return false;
		}
		return true;
	}




	private static final float SMOOTHING_FACTOR = 0.005f;
	

	boolean mCancelValidation;

	private boolean mStatePaused;

	protected Activity mActivity;

	/**
	 * Same check as expansionFilesDelivered, but run on an AsyncTask thread. The step field is
	 * only written afterwards, on the UI thread, in onPostExecute.
	 */
	void validateXAPKZipFiles()
	{
		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>()
		{

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params)
			{
				for (XAPKFile xf : xAPKS)
				{
					String fileName = Helpers.getExpansionAPKFileName(mActivity, xf.mIsMain, xf.mFileVersion);
					if (!Helpers.doesFileExist(mActivity, fileName, xf.mFileSize, false))
						return false;
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values)
			{
				onDownloadProgress(values[0]);
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result)
			{

				if (result)
				{
					mDownloadStep = 3;
				}
				else
				{
					
					mDownloadStep = 4;
				}
				super.onPostExecute(result);
			}

		};
		validationTask.execute(new Object());
	}

	/**
	 * Synchronous form of the check, returning at the first missing or wrong-size file.
	 */
	void validateXAPKZipFilesV2()
	{
		for (XAPKFile xf : xAPKS)
		{
			String fileName = Helpers.getExpansionAPKFileName(mActivity, xf.mIsMain, xf.mFileVersion);
			if (!Helpers.doesFileExist(mActivity, fileName, xf.mFileSize, false)){
				mDownloadStep = 4;
				return;
			}



		}
		mDownloadStep = 3;
	}

	/**
	 * Example: main version 9 for package com.x gives
	 * <storage>/Android/obb/com.x/main.9.com.x.obb. A version of 0 or less skips that file. The
	 * result is an empty array when storage is not mounted or the folder is missing.
	 */
	static String[] getAPKExpansionFiles(Context ctx, int mainVersion, int patchVersion)
	{
		String packageName = ctx.getPackageName();
		Vector<String> ret = new Vector<String>();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// Build the full path to the app's expansion files
			File root = Environment.getExternalStorageDirectory();
			File expPath = new File(root.toString() + EXP_PATH + packageName);

			// Check that expansion file path exists
			if (expPath.exists())
			{
				if (mainVersion > 0)
				{
					String strMainPath = expPath + File.separator + "main." + mainVersion + "." + packageName + ".obb";
					File main = new File(strMainPath);
					if (main.isFile())
					{
						ret.add(strMainPath);
					}
				}
				if (patchVersion > 0)
				{
					String strPatchPath = expPath + File.separator + "patch." + patchVersion + "." + packageName + ".obb";
					File main = new File(strPatchPath);
					if (main.isFile())
					{
						ret.add(strPatchPath);
					}
				}
			}
		}
		String[] retArray = new String[ret.size()];
		ret.toArray(retArray);
		return retArray;
	}

	/**
	 * Creates the client stub only once. onStart and onStop do nothing until it exists, so this
	 * must run before they can connect to the service.
	 */
	public void initializeDownloadUI()
	{
		if (mDownloaderClientStub == null)
		{
			mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, SampleDownloaderService.class);
		}

	}

	public SampleDownloader(Activity activity)
	{
		mActivity = activity;
	}

	/**
	 * When the files are missing, it builds a notification intent that reopens the same activity
	 * class with the launch intent's action and categories, then asks the marshaller to start the
	 * download service.
	 */
	public void onCreate(Activity activity)
	{
		if (!expansionFilesDelivered())
		{
			try
			{
				Intent launchIntent = mActivity.getIntent();
				Intent intentToLaunchThisActivityFromNotification = new Intent(mActivity, mActivity.getClass());
				intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

				if (launchIntent.getCategories() != null)
				{
					for (String category : launchIntent.getCategories())
					{
						intentToLaunchThisActivityFromNotification.addCategory(category);
					}
				}

				// Build PendingIntent used to open this activity from Notification
				PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0,

				intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

				// Request to start the download
				int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mActivity, pendingIntent, SampleDownloaderService.class);

				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
				{
					// The DownloaderService has started downloading the files, show progress

					initializeDownloadUI();
					
					mDownloadStep = 1;
					
					// Resetting the stored unzip version to 0 makes checkUnzipToResourceFolder
					// re-extract once the new download finishes, even if an old marker file
					// exists.
					SharedPreferences sp = mActivity.getSharedPreferences("unzipedVersionCode", 0);

					SharedPreferences.Editor editor = sp.edit();
					editor.putInt("unZipedVersionCode", 0);
					editor.commit();

					return;
				}
				else
				{
					mDownloadStep = 3;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
				e.printStackTrace();
			}
		}
		else
		{
			validateXAPKZipFilesV2();
		}

	}

	/**
	 * Connects the stub to the service while the activity is visible. onStop disconnects it, and
	 * the two calls are expected in pairs.
	 */
	public void onStart()
	{
		if (null != mDownloaderClientStub)
		{
			mDownloaderClientStub.connect(mActivity);
		}
	}

	public void onStop()
	{
		if (null != mDownloaderClientStub)
		{
			mDownloaderClientStub.disconnect(mActivity);
		}
	}	

	
	/**
	 * Builds a proxy to the service, then hands it this client's messenger so the service can send
	 * state and progress callbacks back.
	 */
	@Override
	public void onServiceConnected(Messenger m)
	{
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	

	@Override
	public void onDownloadStateChanged(int newState)
	{
		// Repeated states return early, so the step field is only changed on a real transition.
		if (mState == newState)
		{
			return;
		}
		setState(newState);
		boolean paused = false;
		
		switch (newState)
		{
			case IDownloaderClient.STATE_IDLE:
				// STATE_IDLE means the service is listening, so it's
				// safe to start making calls via mRemoteService.
				paused = false;
				break;
			case IDownloaderClient.STATE_FETCHING_URL:
			case IDownloaderClient.STATE_CONNECTING:
				paused = false;
				break;

			case IDownloaderClient.STATE_DOWNLOADING:
				paused = false;
				mDownloadStep = 1;
				break;

			case IDownloaderClient.STATE_FAILED_CANCELED:
				paused = true;
				mDownloadStep = 4;
				break;
			case IDownloaderClient.STATE_FAILED:
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				paused = true;
				mDownloadStep = 4;
				break;
			// Waiting for cellular permission sets paused but leaves the step field unchanged,
			// unlike the other paused states.
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
				paused = true;
				break;

			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				paused = true;
				mDownloadStep = 4;
				break;

			case IDownloaderClient.STATE_PAUSED_ROAMING:
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				paused = true;
				mDownloadStep = 4;
				break;
			case IDownloaderClient.STATE_COMPLETED:
				// On completion the files are checked again synchronously. It returns before
				// setButtonPausedState, so the pause flag keeps its last value.
				validateXAPKZipFilesV2();
				return;
			default:
				mDownloadStep = 4;
				paused = true;
				break;
		}

		setButtonPausedState(paused);
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		progress.mOverallTotal = progress.mOverallTotal;
		// Example: 52,428,800 total bytes >> 8 gives 204,800. Shifting before the int cast keeps
		// totals up to 2^39 bytes within int range.
		mTotalLength = (int) (progress.mOverallTotal >> 8);
		mProcessedLength = (int) (progress.mOverallProgress >> 8);
	}

	protected void onDestroy()
	{
		mCancelValidation = true;
	}
	
	/**
	 * Creates a fresh empty file under gameFolder()/resource, making parent folders as needed. It
	 * returns null if the path cannot be resolved or created. The unzip loop and the marker write
	 * both rely on it.
	 */
	private File getResourceFile(String fileName)
	{
		try
		{
			File sd = gameFolder();
			File root = new File(sd, "resource");
			
			// 创建文件
			File fd = new File(root, fileName);
			String rootPath = root.getCanonicalPath() + File.separator;
			// Canonical paths stop an entry name from leaving the resource folder. For example,
			// "../x.png" resolves outside rootPath and gives null, which the unzip loop treats as
			// a failure.
			if (!fd.getCanonicalPath().startsWith(rootPath))
			{
				return null;
			}
			// An existing file is deleted first, so a re-extracted entry never keeps stale bytes.
			if (fd.exists())
			{
				fd.delete();
			}
			fd.getParentFile().mkdirs();
			fd.createNewFile();
			
			return fd;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * The game's folder on external storage, named by the string app_name_en as the engine's
	 * resource lookup names it.
	 */
	private File gameFolder()
	{
		String name = mActivity.getString(mActivity.getResources().getIdentifier("app_name_en", "string", mActivity.getPackageName()));
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	/**
	 * A null or missing file is ignored, and any exception during the delete is swallowed.
	 */
	private void safeDeleteFile(File file)
	{
		try
		{
			if ((file != null) && file.exists())
			{	
				file.delete();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * True only when resource/unziped exists. A missing folder or any exception gives false.
	 */
	private boolean isVerFlagExists()
	{
		try
		{
			File sd = gameFolder();
			File root = new File(sd, "resource");
			
			if (!root.exists())
			{
				return false;
			}
			
			File fd = new File(root, "unziped");
			if (fd.exists())
			{
				return true;
			}
		}
		catch (Exception e)
		{
		}
		
		return false;
	}
	
	/**
	 * Deletes only plain files directly inside the folder, not subfolders or their contents. A
	 * missing folder makes listFiles return null, and the resulting exception is caught and
	 * printed.
	 */
	private void cleanupDirectory(String subPath)
	{
		try
		{
			File sd = gameFolder();
            File root = new File(sd, subPath);
			
			for (File f : root.listFiles())
			{
				if (f.isFile())
					f.delete();
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void checkUnzipToResourceFolder(){
		final String VER_CODE_KEY = "unZipedVersionCode";
		SharedPreferences sp = mActivity.getSharedPreferences("unzipedVersionCode", 0);

		boolean flagExist = false;
		int verCode = sp.getInt(VER_CODE_KEY, 0);

		// Example: stored 0 against expected 9 forces extraction. Stored 9 with the marker file
		// present skips it and sets step 5.
		if (verCode < xAPKS[0].mFileVersion){// 版本过低，新版本
			flagExist = false;
		}else if (isVerFlagExists()){
			flagExist = true;
		}else{// 版本相同但标记文件不存在，删除解压文件夹
			flagExist = false;
		}
		
		if (!flagExist){
			// 删除resource文件夹下所有文件
			cleanupDirectory("resource");
			
			mDownloadStep = 3;
			unzipToResourceFolderAsync();
		}else{
			mDownloadStep = 5;
		}
	}
	
    /**
     * Text after the last '/', e.g. "a/b/c.png" gives "c.png"; a path with no '/' is the name.
     */
    public String getFileNameFromPath(String path) {
        int p = path.lastIndexOf("/");
        int length = path.length();
        if (length == -1) {
            return null;
        } else {
            return path.substring(p + 1, length);
        }
    }
    
    /**
     * Opens the OBB zip on first use. It returns null if the file is missing, has the wrong size,
     * or fails to open.
     */
    public InputStream getFileInputStreamFromOBB(String fileName)
    {
		if (mObbZipFile == null){
	    	XAPKFile xf = xAPKS[0];
			String fn = Helpers.getExpansionAPKFileName(mActivity, xf.mIsMain, xf.mFileVersion);
			if (!Helpers.doesFileExist(mActivity, fn, xf.mFileSize, false))
				return null;

			fn = Helpers.generateSaveFileName(mActivity, fn);
			
			try
			{
				mObbZipFile = new ZipResourceFile(fn);
			}
			catch (IOException e1)
			{
				return null;
			}
		}
		try
		{
			// Only the last path segment is looked up, so "img/ui/a.png" is read as entry "a.png".
			String file = getFileNameFromPath(fileName);
			InputStream is = mObbZipFile.getInputStream(file);
			return is;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
    }

	
	/**
	 * Makes two passes over the OBB. The first uses ZipFile to sum the entry sizes for the
	 * progress total, and the second streams each file entry into the resource folder.
	 */
	void unzipToResourceFolderAsync()
	{
		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>()
		{

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params)
			{
				XAPKFile xf = xAPKS[0];
				String fn = Helpers.getExpansionAPKFileName(mActivity, xf.mIsMain, xf.mFileVersion);
				if (!Helpers.doesFileExist(mActivity, fn, xf.mFileSize, false))
					return false;
				fn = Helpers.generateSaveFileName(mActivity, fn);
				byte[] buf = new byte[1024 * 2];
				
				ZipFile zf;
				try
				{
					zf = new ZipFile(fn);
					long totalLength = 0;
					Enumeration<? extends ZipEntry> entries = zf.entries();
					while (entries.hasMoreElements())
					{
						ZipEntry e = entries.nextElement();
						totalLength += e.getSize();
					}
					zf.close();
					
					FileInputStream fis = new FileInputStream(fn);
					ZipInputStream zis = new ZipInputStream(fis);

					long lastPublishTime = 0;
					// Counts down from the total as bytes are written, so the progress shown is
					// totalLength - currentLength.
					long currentLength = totalLength;
					ZipEntry ze = zis.getNextEntry();
					while (ze != null)
					{
						lastPublishTime = SystemClock.uptimeMillis();
						// A folder entry gets its folder from the files inside it.
						if (ze.isDirectory())
						{
							ze = zis.getNextEntry();
							continue;
						}
						File df = getResourceFile(ze.getName());
						if (df == null)
						{
							// Closes the stream and fails the whole extraction if any entry cannot
							// get a file. The version and marker are then never written.
							zis.close();
							throw new IOException("Cannot create file for entry " + ze.getName());
						}
						FileOutputStream fos = new FileOutputStream(df);
						BufferedOutputStream bos = new BufferedOutputStream(fos, 1024 * 2);
						int len;
						while ((len = zis.read(buf, 0, 1024 * 2)) != -1)
						{
							bos.write(buf, 0, len);
							currentLength -= len; 
						}
						bos.flush();
						bos.close();
						zis.closeEntry();
						
						// lastPublishTime is taken at the start of each entry, so progress is
						// published only for entries that took at least one millisecond to write.
						if ((SystemClock.uptimeMillis() - lastPublishTime) > 0)
						{
							DownloadProgressInfo info = new DownloadProgressInfo(totalLength, (totalLength - currentLength), 0, 0);
							publishProgress(info);
						}
						
						ze = zis.getNextEntry();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					mDownloadStep = 4;
					return false;
				}
				
				// 准备写入完成标记文件
				SharedPreferences sp = mActivity.getSharedPreferences("unzipedVersionCode", 0);
				SharedPreferences.Editor editor = sp.edit();
				
				final String VER_CODE_KEY = "unZipedVersionCode";
				sp.getInt(VER_CODE_KEY, 0);
				
				editor.putInt(VER_CODE_KEY, xf.mFileVersion);
				editor.commit();
				
				getResourceFile("unziped");
				
				// Set here on the background thread, and set again on the UI thread in
				// onPostExecute.
				mDownloadStep = 5;
				return true;
			}

			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values)
			{
				onDownloadProgress(values[0]);
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				if (result)
				{
					Log.i("SampleDownloader", "unzip file finshed success");

					mDownloadStep = 5;
				}
				else
				{
					Log.i("SampleDownloader", "unzip file has some error");
					mDownloadStep = 4;
				}
				super.onPostExecute(result);
			}

		};
		validationTask.execute(new Object());
	}

}
