package com.solvibex.foundation;

import android.os.Environment;

import com.solvibex.android.file.SDCard;

import dev.axmol.lib.AxmolActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers over java.io.File whose results are JSON strings or booleans.
 */
public class KJFileManager {
    static String externalStorageDirectory(){
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        return path;
    }
    static String externalSDCardDirectory() {
        String sdcarddir = SDCard.getExternalSDCardPath();
        return sdcarddir;
    }
    static String cachesDirectory(){
        AxmolActivity activity = (AxmolActivity)AxmolActivity.getContext();
        File filesDirectory = activity.getCacheDir();
        String path = filesDirectory.getAbsolutePath();
        return path;
    }

/**
 * Returns the entry names as a JSON array, and an empty directory gives "[]". A missing path or
 * non-directory makes listFiles return null, the loop throws, and "" comes back instead.
 */
static String contentsOfDirectoryAtPath_error(String path) {
        JSONArray jsonArray = new JSONArray();
    try {
        File dir = new File(path);
        File[] contentsArray = dir.listFiles();

        for (File file : contentsArray) {
            jsonArray.put(file.getName());
        }
        return jsonArray.toString();
    } catch (Exception e) {
        e.printStackTrace();
    }
    return "";
}
/**
 * Produces {"KJFileModificationDate": ms since epoch, "KJFileSystemFreeSize": free bytes on that
 * partition}. For a missing path both values are 0.
 */
static String attributesOfFileSystemForPath_error(String path) {
        JSONObject fileAttributesJsonObject = new JSONObject();

    try {
        File file = new File(path);
        long modifiedLong = file.lastModified();

        long freespacelong = file.getFreeSpace();



        fileAttributesJsonObject.put(
                "KJFileModificationDate",
                modifiedLong);

        fileAttributesJsonObject.put(
                "KJFileSystemFreeSize",
                freespacelong);

        return fileAttributesJsonObject.toString();

    } catch (Exception e) {
        e.printStackTrace();
    }
    return "";
    }
/*
createDirectoryAtPath:withIntermediateDirectories:
attributes:error:
 */
static boolean createDirectoryAtPath_withIntermediateDirectories_attributes_error(String path,
                                                                                      boolean createIntermediates,  String attributesJson){


    try {
        //make directory for path
        String newPath = path;
        String lastPathComponent = path;
        // Drops one trailing slash, so "a/b/" becomes "a/b" and "/" becomes "".
        if(newPath.length()>0){
            if(newPath.length()-1 ==newPath.lastIndexOf("/")){
                lastPathComponent = newPath.substring(0, newPath.length() - 1);
            }
        }
        File filePath = new File(lastPathComponent);

        // An existing path, file or directory, yields false and nothing is created.
        boolean bool = filePath.exists();
        if(!bool){
            if(createIntermediates) {
                bool = filePath.mkdirs();
            }else {
                bool = filePath.mkdir();
            }
            if(!bool){
                return false;
            }

        }else{
            //already
            return false;
        }

    } catch (Exception e) {
        e.printStackTrace();
        return false;
    }
    return true;
}


}
