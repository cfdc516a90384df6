package com.g02.expansionhelper;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The service that downloads the game's expansion file.
 */
public class SampleDownloaderService extends DownloaderService {
}
