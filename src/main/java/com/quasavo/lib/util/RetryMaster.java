package com.quasavo.lib.util;

/**
 * run() calls tryExecute up to mRetryCount times in total, waiting mWaitTimeInMillis between
 * attempts. It then calls exactly one of onExecuteSuccess or onRetryFailed.
 */
public abstract class RetryMaster {
    private static final String TAG = "RetryMaster";

    private int mRetryCount = 3;
    private long mWaitTimeInMillis = 3000;

    private Object mLock = new Object();

    public RetryMaster() {

    }

    public RetryMaster(int retryCount, long waitTimeInMillis) {
        mRetryCount = retryCount;
        mWaitTimeInMillis = waitTimeInMillis;
    }

    /**
     * Run tryExecute, waiting between attempts, until it succeeds or the retries run out.
     */
    public void run() {
        int retryCount = mRetryCount;
        boolean isSuccessful = tryExecute();
        // The count includes the first attempt: the default of 3 means at most 3 calls and 2
        // waits. A count of 1 or less allows one attempt.
        --retryCount;

        while (!isSuccessful && retryCount > 0) {
            SLog.yenyen(TAG, "retry " + retryCount);
            try {
                synchronized (mLock) {
                    // This works as an interruptible sleep that blocks the calling thread, since
                    // nothing notifies mLock. After an interrupt the next attempt runs at once.
                    mLock.wait(mWaitTimeInMillis);
                }
            } catch (InterruptedException e) {
                SLog.yenyen(TAG, "retry Exception", e);
            }
            isSuccessful = tryExecute();
            --retryCount;
        }

        if (isSuccessful) {
            onExecuteSuccess();
        } else {
            onRetryFailed();
        }
    }

    /**
     * Execute the logic once.
     * <p/>
     * If true return, then stop retry.
     *
     * @return true if the execution succeeded
     */
    abstract protected boolean tryExecute();

    protected void onExecuteSuccess() {
        //do nothing.
    }

    protected void onRetryFailed() {
        //do nothing.
    }
}
