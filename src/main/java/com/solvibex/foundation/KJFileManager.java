/*
 * Static helpers that hand storage paths and file information back to callers as plain strings or
 * booleans. The paths come from Android's external storage, the SDCard helper and the app cache
 * directory. Listings come back as a JSON array of names and attributes as a JSON object. Any
 * exception is printed and turned into an empty string or false, so callers must treat those
 * values as failure.
 */
package com.solvibex.foundation;

import android.os.Environment;

import com.solvibex.android.file.SDCard;

import dev.axmol.lib.AxmolActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class KJFileManager {
    static String externalStorageDirectory(){
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    static String externalSDCardDirectory() {
        return SDCard.getExternalSDCardPath();
    }
    static String cachesDirectory(){
        return AxmolActivity.getContext().getCacheDir().getAbsolutePath();
    }

static String contentsOfDirectoryAtPath_error(String path) {
        JSONArray jsonArray = new JSONArray();
    try {
        File dir = new File(path);
        File[] contentsArray = dir.listFiles();

        // File.listFiles returns null when the path is not a readable directory; the loop then
        // throws, and the catch makes the method return "" rather than "[]".
        for (File file : contentsArray) {
            jsonArray.put(file.getName());
        }
        return jsonArray.toString();
    } catch (Exception e) {
        e.printStackTrace();
    }
    return "";
}
static String attributesOfFileSystemForPath_error(String path) {
        JSONObject fileAttributesJsonObject = new JSONObject();

    try {
        File file = new File(path);
        // For a missing path, lastModified and getFreeSpace both return 0, so the JSON still comes
        // back with zeros and not "".
        long modificationDate = file.lastModified();

        long freeSize = file.getFreeSpace();



        fileAttributesJsonObject.put(
                "KJFileModificationDate",
                modificationDate);

        fileAttributesJsonObject.put(
                "KJFileSystemFreeSize",
                freeSize);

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
        String trimmedPath = path;
        if(path.length()>0){
            // Only one trailing slash is removed: "a/b/" becomes "a/b", but "a/b//" becomes
            // "a/b/".
            if(path.length()-1 ==path.lastIndexOf("/")){
                trimmedPath = path.substring(0, path.length() - 1);
            }
        }
        File filePath = new File(trimmedPath);

        boolean exists = filePath.exists();
        if(!exists){
            // mkdirs also creates missing parents, while mkdir fails whenever the parent does not
            // exist yet.
            if(createIntermediates) {
                exists = filePath.mkdirs();
            }else {
                exists = filePath.mkdir();
            }
            if(!exists){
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
