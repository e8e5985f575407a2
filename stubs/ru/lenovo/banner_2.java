/*
 * Stand-in for the outside ad banner code: it shows no banner.
 */
package ru.lenovo;

import android.app.Activity;

public class banner_2 {

    public static void lenovo(Activity activity)
    {
    }
}
