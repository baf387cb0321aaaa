/*
 * Builds the about dialog, titled with the app's name, with the installed package's version name
 * as its message.
 */
package com.Priroro.NabilAlAwadi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public final class DialogFactory
{

    /**
     * The about dialog (dialog 0): the app's name and version.
     */
    static Dialog create(final Context context)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ThemeHelper.getAppName(context, -1));
        // If the package manager cannot find this package, no message is set and the dialog shows
        // only its title and OK button.
        try
        {
            builder.setMessage(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
