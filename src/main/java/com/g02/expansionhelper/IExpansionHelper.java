package com.g02.expansionhelper;

import java.io.InputStream;

/**
 * Game files in the expansion (OBB) file, and its downloader.
 */
public interface IExpansionHelper {
	/** The file's contents, or null when there is no OBB or no such file in it. */
	InputStream getOBBInputStream(String obbFilePath);

	SampleDownloader getOBBDownloader();
}
