/*
 * Stand-in for the Google Play licensing client library (not served): the policy that would keep
 * the server's answers, obfuscated. The stand-in server never answers "licensed", so nothing is kept.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
    {
    }
}
