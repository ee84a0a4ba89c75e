/*
 * WorkManager worker whose doWork only logs a message and reports success, so it reads no input
 * data, produces no output and never asks for a retry.
 */
package com.jalravia.security.azure;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {

    private static final String TAG = "MyWorker";

    public MyWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    @NonNull
    public Result doWork() {
        Log.e(TAG, "Performing long running task in scheduled job");


        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }
}
