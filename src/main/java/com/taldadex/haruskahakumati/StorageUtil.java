/*
 * One static check; the read-only mounted state is a distinct string, so it gives false too.
 */
package com.taldadex.haruskahakumati;

import android.os.Environment;

public final class StorageUtil {

    private StorageUtil() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
