/*
 * Stand-in for the Google Play licensing client library (not served): the obfuscator that the
 * policy would store its answers with. The stand-in policy stores nothing, so it only takes its
 * seeds.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    /**
     * Ignores its salt, package name and device id; the library's constructor derives an AES key
     * from them.
     */
    public AESObfuscator(byte[] salt, String packageName, String deviceId)
    {
    }
}
