package com.Priroro.NabilAlAwadi;

import android.os.AsyncTask;

/**
 * Common type of the tasks that look up the info shown in the track info dialog. A screen keeps
 * the running one in a single field and cancels it when the dialog is cancelled or the screen is
 * destroyed, so that its callback does not run.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
