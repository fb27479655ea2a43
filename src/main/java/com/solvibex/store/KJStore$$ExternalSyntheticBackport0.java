/*
 * Declares an empty, final, memberless class in the store package.
 */
package com.solvibex.store;

public final class KJStore$$ExternalSyntheticBackport0 {

}
