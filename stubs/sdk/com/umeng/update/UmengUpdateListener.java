/*
 * Stand-in for the Umeng update SDK's UmengUpdateListener: hears the status of an update check
 * (0 an update exists, 1 none, 2 no Wi-Fi, 3 time out).
 */
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
