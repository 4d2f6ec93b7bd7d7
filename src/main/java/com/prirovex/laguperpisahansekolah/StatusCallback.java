/*
 * Told the new cache status of a file, named by its filename.
 */
package com.prirovex.laguperpisahansekolah;

import com.prirovex.laguperpisahansekolah.CacheItem.CacheItemStatus;

public interface StatusCallback {
    void onStatusChanged(String filename, CacheItemStatus status);
}
