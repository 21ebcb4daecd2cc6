package com.quasavo.lib.util;

import android.content.Context;
import android.os.AsyncTask;

/**
 * An AsyncTask that keeps the Context it was made with. Subclasses override doInBackground; the
 * default one does nothing and returns null, so a subclass may end with super.doInBackground().
 */
public class BackgroundTask extends AsyncTask<Void, Void, Void> {
    private final Context mContext;

    public BackgroundTask(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}
