/*
 * Walks the volumes StorageManager reports, in that order, and returns the directory of the first
 * one that is removable, mounted and has a directory. Primary or emulated storage is passed over
 * because it is not removable.
 */
package com.solvibex.android.file;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.solvibex.android.KJActivity;

import java.io.File;

/**
 * Finds the removable storage volume (the SD card) through StorageManager.
 */
public class SDCard {
    /** The path of the first mounted removable volume, or null when there is none. */
    public static String getExternalSDCardPath() {
        StorageManager storageManager =
                (StorageManager) KJActivity.context().getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            File directory = volume.getDirectory();
            // A removable volume that is unmounted or has no directory is skipped, and the search
            // goes on to the next volume.
            if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState())
                    && directory != null) {
                return directory.getAbsolutePath();
            }
        }
        return null;
    }
}
