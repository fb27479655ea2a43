/*
 * Gives each Java peer one callback for releasing what it holds on behalf of native code.
 */
package com.solvibex.foundation;

/**
 * A Java peer of a native object. releaseNative() is called before the peer is removed from
 * KJObjectManager.
 */
public interface KJObjectNative {
    void releaseNative();
}
