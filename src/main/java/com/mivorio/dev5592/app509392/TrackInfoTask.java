package com.mivorio.dev5592.app509392;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track info dialog shows: StreamInfoTask for a live
 * stream's status page, AssetInfoTask and RemoteInfoTask for a file's own tags. A screen keeps
 * whichever of them runs in one TrackInfoTask field, so cancelling the progress dialog or
 * destroying the screen can stop it. A cancelled task calls no listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
