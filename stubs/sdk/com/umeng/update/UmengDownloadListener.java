/*
 * Stand-in for the Umeng update SDK's UmengDownloadListener: hears the download of an update.
 */
package com.umeng.update;

public interface UmengDownloadListener {
    void OnDownloadStart();

    void OnDownloadUpdate(int progress);

    /** result 0: failed, 1: done; file is the downloaded file's path, or null. */
    void OnDownloadEnd(int result, String file);
}
