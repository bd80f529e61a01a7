package com.mivorio.dev450419.app822831;

import android.os.AsyncTask;

/**
 * Cancellable base of the track-info tasks ({@link StreamMetadataTask}, {@link AssetInfoTask},
 * {@link UrlInfoTask}). The screens hold the running task in a raw field of this type and call
 * {@code cancel(true)} on it; a cancelled task does not call its listener.
 *
 * @param <P> what {@code execute} takes
 * @param <R> what the background work hands to the main thread
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R>
{
}
