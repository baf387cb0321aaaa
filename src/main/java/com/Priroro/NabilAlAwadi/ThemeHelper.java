package com.Priroro.NabilAlAwadi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' theme and action bar.
 */
public final class ThemeHelper
{

    /**
     * The theme declared for the screen (its own, else the application's); -1 when there is none.
     */
    static int getThemeId(final Context context)
    {
        try
        {
            // Looks up the context's own class as an activity; a context that is no declared
            // activity throws NameNotFoundException and gets -1.
            final int themeId = context.getPackageManager().getActivityInfo(new ComponentName(context, context.getClass()), 0).getThemeResource();
            // 0 means no theme is declared; it becomes -1 so callers can test for a value of 0 or
            // less.
            return themeId != 0 ? themeId : -1;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return -1;
        }
    }

    static void setupActionBar(final ActionBar actionBar, final boolean homeAsUp, final String title)
    {
        if (actionBar == null)
        {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        // A null or empty title leaves the one the action bar already has.
        if (!TextUtils.isEmpty(title))
        {
            actionBar.setTitle(title);
        }
    }

    /**
     * Applies the theme looked up by getThemeId to the screen.
     */
    static void applyTheme(final Activity activity, final ActionBar actionBar, final int themeId)
    {
        // Only screens with an action bar and a declared theme are themed.
        if (actionBar == null || themeId <= 0)
        {
            return;
        }
        // setTheme affects only views inflated afterwards, so this has to run before
        // setContentView.
        activity.setTheme(themeId);
    }

    /**
     * Called on every start in case the theme changed; the theme id is looked up once per screen
     * and nothing changes it, so there is nothing to redo.
     */
    static void updateActionBar(final ActionBar actionBar, final int themeId)
    {
    }

    /**
     * The items of the default options menu that the screens leave to this helper: About shows
     * dialog 0.
     */
    static boolean handleMenuItem(final Activity activity, final MenuItem item)
    {
        if (item.getItemId() == R.id.about)
        {
            activity.showDialog(0);
            return true;
        }
        // false leaves every other item to the caller.
        return false;
    }

    /**
     * The app's name, shared when an item gives no text of its own.
     */
    static String getAppName(final Context context, final int themeId)
    {
        // themeId is not read; the name comes from the application label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static final class ActionBarHelper
    {

        /**
         * The action bar title of a screen: the activity's title.
         */
        String getSetting(final Context context, final String screenType)
        {
            if (context instanceof Activity)
            {
                return ((Activity) context).getTitle().toString();
            }
            // A context that is no activity has no title to give.
            return null;
        }
    }
}
