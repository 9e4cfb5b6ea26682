package com.service.common;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Keeps the last result and hands it again on every start; it loads only when it has none.
 */
public abstract class MyAsyncTaskLoader<D> extends AsyncTaskLoader<D> {
	private D mData;

	public MyAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D data) {
		// A reset loader delivers nothing.
		if (isReset())
			return;
		mData = data;
		if (isStarted())
			super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		if (mData != null)
			deliverResult(mData);
		if (takeContentChanged() || mData == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		mData = null;
	}
}
