/*
 * Replacement for the obfuscator's (DexGuard) runtime class, which no registry serves: only the two
 * static members ParamUtils uses, a shared loop index and the lock its string decoding takes.
 */
package com.guardsquare.dexguard;

public class c {
    public static int a;
    public static final Object b = new Object();
}
