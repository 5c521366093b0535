package com.P.Squaremusic.sansinternet;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups a screen runs behind its progress dialog. The screen
 * keeps the running one in a single field, so it can cancel it whatever it looks up.
 */
public abstract class CacheStatusTask<P, Q, R> extends AsyncTask<P, Q, R> {
}
