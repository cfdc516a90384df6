/*
 * Builds a single shared expansion helper around a SampleDownloader. The constructor reads the
 * app's versionCode and the expected OBB size from the obbSizeInfo.ini asset, passes both to the
 * downloader as the main OBB info, and creates its client stub. Reads of single OBB entries are
 * delegated to that downloader.
 */
package com.g02.expansionhelper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SimpleExpansionHelper implements IExpansionHelper
{
	private static IExpansionHelper mSingleInstance;
	private Activity mActivity;
	private SampleDownloader mDownloader;
	
	public SimpleExpansionHelper(Activity activity)
	{
		mActivity = activity;

		int versionCode;
		try
		{
			// If the package lookup fails, the version falls back to 0.
			versionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e2)
		{
			versionCode = 0;
		}
        long obbSize = 0;
        AssetManager amgr = mActivity.getApplicationContext().getAssets();
        try {
            // read the OBB size from assets/obbSizeInfo.ini
            String filenamesize = "obbSizeInfo.ini";
            // Only the first line of the asset is parsed. A missing asset or non-numeric text
            // leaves obbSize at 0.
            BufferedReader reader = new BufferedReader(new InputStreamReader(amgr.open(filenamesize, AssetManager.ACCESS_BUFFER)));
            try{
                obbSize = Long.parseLong(reader.readLine());
            }catch(NumberFormatException e2){}
            reader.close();
        } catch (IOException e) {}

		mDownloader = new SampleDownloader(mActivity);
        mDownloader.setOBBinfos(true, versionCode, obbSize);
		mDownloader.initializeDownloadUI();
	}
	
	@Override
	public InputStream getOBBInputStream(String obbFilePath)
	{
		if(mDownloader != null){
			return mDownloader.getFileInputStreamFromOBB(obbFilePath);	
		}else{
			return null;
		}
	}
	
	@Override
	public SampleDownloader getOBBDownloader(){
		return mDownloader;
	}
	
	/**
	 * Only the first call builds the helper. Later calls return that same instance and ignore the
	 * activity they are given.
	 */
	public static IExpansionHelper getInstance(Activity activity){
		if(mSingleInstance != null){
			return mSingleInstance;
		}
		
		mSingleInstance = new SimpleExpansionHelper(activity);
		return mSingleInstance;
	}	
}
