package com.Priroro.NabilAlAwadi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

@RunWith(RobolectricTestRunner.class)
public class ThemeHelperTest
{
    public static class Screen extends SherlockActivity
    {
    }

    @Test
    public void themeIsTheManifestsAndTheScreenTitleReachesTheBar()
    {
        Screen activity = Robolectric.buildActivity(Screen.class).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        // the screen has no theme of its own: the manifest's application theme
        assertEquals(activity.getApplicationInfo().theme, ThemeHelper.getThemeId(activity));
        activity.setTitle("Playlist");
        bar.setTitle("other");

        ThemeHelper.setupActionBar(bar, true, new ThemeHelper.ActionBarHelper().getSetting(activity, "list"));
        assertEquals("Playlist", bar.getTitle());
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // an empty title leaves the bar's title
        ThemeHelper.setupActionBar(bar, false, "");
        assertEquals("Playlist", bar.getTitle());
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
