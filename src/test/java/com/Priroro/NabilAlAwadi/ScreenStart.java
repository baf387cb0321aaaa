package com.Priroro.NabilAlAwadi;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * Starts screens the way Android does, under Robolectric, with only the host's part done here
 * (ScreenHost), and prints what a user sees: the title, rows and controls; then taps the first row and
 * prints the now-playing text and the state. -Dscreen=59357 starts that screen; without it, each
 * launcher screen of the manifest is started. The command is in README.md.
 */
public final class ScreenStart
{
    public static void main(String[] args)
    {
        // Run through JUnit so that the Robolectric runner sets up the application, resources and
        // looper the screens need.
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // The exit code is 1 when any screen failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run
    {
        @Test
        public void start() throws Exception
        {
            Application app = RuntimeEnvironment.getApplication();
            List<String> screens = new ArrayList<>();
            String screen = System.getProperty("screen");
            // "59357" and "Audio59357" both give ".Audio59357".
            if (screen != null && screen.length() > 0)
                screens.add(app.getPackageName() + ".Audio" + screen.replace("Audio", ""));
            else
                for (ResolveInfo launcher : app.getPackageManager().queryIntentActivities(
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0))
                    screens.add(launcher.activityInfo.name);
            for (String name : screens)
                show(name);
        }

        private static void show(String name) throws Exception
        {
            System.out.println("== " + name);
            // A new host for each screen brings a new AudioService, so nothing played by an
            // earlier screen carries over.
            ScreenHost host = new ScreenHost();
            host.open(name);
            System.out.println("   title: " + host.screen.getSupportActionBar().getTitle());
            System.out.println("   rows: " + host.rows());
            StringBuilder controls = new StringBuilder();
            String[] names = { "prev", "play", "pause", "next", "seekbar", "shuffle", "repeat" };
            int[] ids = { R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.seekbar, R.id.indicator_shuffle,
                    R.id.indicator_repeat };
            for (int i = 0; i < ids.length; i++)
                if (host.shown(ids[i]))
                    controls.append(' ').append(names[i]);
            System.out.println("   controls:" + controls);
            // The tap starts intents; pump() hands them on before the state is printed.
            shadowOf(host.screen.getListView()).performItemClick(0);
            host.pump();
            System.out.println("   tapped the first row, now playing: " + host.text(R.id.track_title) + " ("
                    + host.audio.getState() + ", pause button " + (host.shown(R.id.pause) ? "shown" : "hidden") + ")");
        }
    }
}
