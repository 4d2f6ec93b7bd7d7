package com.prirovex.laguperpisahansekolah;

import android.os.AsyncTask;

/**
 * Base of the tasks that look up a track's information for the track info dialog,
 * so that the screen can hold and cancel whichever one runs.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
