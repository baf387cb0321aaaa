package com.Priroro.NabilAlAwadi;

import android.app.Activity;

/**
 * apply does nothing; calling it leaves the window as it is.
 */
public final class WindowHelper
{

    /**
     * Window styles for a screen. The screens set their theme, action bar and list themselves, so
     * there is nothing left to apply.
     */
    static void apply(final Activity activity)
    {
    }
}
