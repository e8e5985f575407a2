/*
 * Stand-in for the Google Play licensing client library (not served): the reasons a licence
 * check answers with.
 */
package com.google.android.vending.licensing;

public interface Policy {

    /**
     * Declares no methods, unlike the library's Policy.
     */
    int NOT_LICENSED = 1;
    int RETRY = 2;
}
