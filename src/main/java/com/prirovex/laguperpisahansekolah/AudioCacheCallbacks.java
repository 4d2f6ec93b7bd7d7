package com.prirovex.laguperpisahansekolah;

// Implemented by AudioCacheService; its clients keep a reference of this type.
public interface AudioCacheCallbacks {
}
