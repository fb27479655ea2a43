/*
 * Maps each native id to its Java peer in one static ConcurrentHashMap, shared by every thread
 * that registers, looks up or removes a peer. Adding under an id that is already present replaces
 * the earlier peer. Looking up an unknown id gives null, and a null id or object throws as
 * ConcurrentHashMap does.
 */
package com.solvibex.foundation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of Java peers, each found by the id that native code gave it.
 */
public class KJObjectManager {
    private static final Map<String, Object> nativeObjects = new ConcurrentHashMap<>();

    public static void addNativeObject(String nativeId, Object object) {
        nativeObjects.put(nativeId, object);
    }

    public static Object nativeObject(String nativeId) {
        return nativeObjects.get(nativeId);
    }

    public static void removeNativeObject(String nativeId) {
        nativeObjects.remove(nativeId);
    }
}
