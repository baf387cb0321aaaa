package com.Priroro.NabilAlAwadi;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

/**
 * The host's part of running a screen under Robolectric, shared by the screen tests and ScreenStart: it
 * creates the AudioService the screen binds, hands the intents the screen starts to the real services,
 * gives MediaPlayer what a device would decode and idles the main looper. The rest is the screen's own.
 */
final class ScreenHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    /** Intents for services this host does not run (SetRingtoneService), in the order they were started. */
    final List<Intent> started = new ArrayList<>();
    /**
     * One manager per class name, made on its first intent and reused, so later intents find the
     * state earlier ones left.
     */
    private final Map<String, IntentService> managers = new HashMap<>();
    SherlockListActivity screen;
    /**
     * Kept so that rotate() recreates this same activity rather than building a new one.
     */
    private ActivityController<? extends Activity> controller;

    ScreenHost()
    {
        // A device decodes every track: here each one lasts a minute and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Background tasks run where they are started; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Assets are told apart by where they start in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Made once per host and handed to every bind, so the screen drives the very instance the
        // tests read.
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
    }

    /**
     * screenClass is fully qualified; for ".Audio59354" the manager cleared is
     * ".Audio59354_PlaylistManager".
     */
    SherlockListActivity open(String screenClass) throws Exception
    {
        // The screen starts as in a new process: no playlist is left in its manager by an earlier test.
        for (java.lang.reflect.Field f : Class.forName(screenClass + "_PlaylistManager").getDeclaredFields())
            if (f.getType() == Playlist.class && java.lang.reflect.Modifier.isStatic(f.getModifiers()))
            {
                // The static field may be private.
                f.setAccessible(true);
                f.set(null, null);
            }
        // setup() takes the screen through create, start and resume and makes its window visible.
        controller = Robolectric.buildActivity(Class.forName(screenClass).asSubclass(Activity.class)).setup();
        screen = (SherlockListActivity) controller.get();
        // Returns only after the services the screen started while opening have run.
        pump();
        return screen;
    }

    /** Turns the device: the screen is made again from the state it saved and shows again the dialogs it showed. */
    void rotate() throws Exception
    {
        List<Integer> showing = new ArrayList<>();
        // Only dialog ids 0 to 9 are looked at; a dialog with a higher id would not come back
        // after the turn.
        for (int id = 0; id < 10; id++)
            if (shadowOf(screen).getDialogById(id) != null && shadowOf(screen).getDialogById(id).isShowing())
                showing.add(id);
        screen = (SherlockListActivity) controller.recreate().get();
        // Android restores them from the saved state; Robolectric's activity keeps no managed dialogs to restore.
        for (int id : showing)
            screen.showDialog(id);
        pump();
    }

    /** Idles the main looper and hands each started intent to its service, until none is left. */
    void pump() throws Exception
    {
        // startId rises by one for each intent handed on, from 1, as a service sees it on a
        // device.
        for (int startId = 1; ; startId++)
        {
            // Idled before each take: handling an intent may post work that starts further
            // services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                audio.onStartCommand(intent, 0, startId);
            else if (name.endsWith("_PlaylistManager"))
            {
                // onHandleIntent runs here on the test thread, not on a worker, so its effects are
                // in place before the next idle.
                IntentService manager = managers.get(name);
                if (manager == null)
                    managers.put(name, manager = Robolectric.buildService(
                            Class.forName(name).asSubclass(IntentService.class)).create().get());
                java.lang.reflect.Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            }
            else
                started.add(intent);
        }
    }

    void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        pump();
    }

    String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The options menu as the window builds it when the user opens it. */
    MenuBuilder optionsMenu()
    {
        // A new menu on each call, so item visibility follows the screen's state at the time of
        // the call.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Prepared after it is created, as the window does, so items shown or hidden by state are
        // already set.
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Picks an item of the options menu, as the window does when the user taps it. */
    void pickOption(int id) throws Exception
    {
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(id));
        pump();
    }

    /** Long-presses a row and picks the context menu entry of the given group, as the window hands it on. */
    void pickRowOption(int row, int group) throws Exception
    {
        ListView list = screen.getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row is given as both the position and the id of the pressed row.
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, row, row));
        // Every item of the group is picked, not only the first.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
        pump();
    }

    /** The rows the list shows: each row's title. */
    List<String> rows()
    {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = screen.getListAdapter();
        // No view is passed to reuse, so each row is built fresh for its position.
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(((TextView) adapter.getView(i, null, screen.getListView()).findViewById(R.id.row_title)).getText()
                    .toString());
        return rows;
    }

    /** What a line of the open track info dialog (2) shows; "" when the line is hidden. */
    String dialogLine(int id)
    {
        // Dialog 2 must have been shown at least once, or there is no dialog to read.
        Dialog dialog = shadowOf(screen).getDialogById(2);
        TextView line = (TextView) dialog.findViewById(id);
        // A closed dialog or a hidden line reads "", never text left from an earlier track.
        return dialog.isShowing() && line.getVisibility() == View.VISIBLE ? line.getText().toString() : "";
    }

    /** Title, artist, album, year and stream lines of the open track info dialog, which is then closed with OK. */
    List<String> closeTrackInfo()
    {
        List<String> lines = new ArrayList<>();
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text })
            lines.add(dialogLine(id));
        ((AlertDialog) shadowOf(screen).getDialogById(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return lines;
    }

    /** The source a device's decoder sees for an asset of the app. */
    DataSource asset(String path) throws Exception
    {
        try (AssetFileDescriptor afd = app.getAssets().openFd(path))
        {
            // The constructor's transform keys this source as "asset@" plus the start offset, the
            // same key the player's source gets.
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    String[] array(String screenClass, String name)
    {
        // "com.Priroro.NabilAlAwadi.Audio59354" with "titles" gives the array
        // "Audio59354_track_titles".
        String n = screenClass.substring(screenClass.lastIndexOf('.') + 1);
        return app.getResources().getStringArray(app.getResources().getIdentifier(n + "_track_" + name, "array",
                app.getPackageName()));
    }
}
