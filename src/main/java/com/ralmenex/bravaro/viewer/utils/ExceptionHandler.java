/*
 * Wraps whatever default handler existed when the instance was created.
 */
package com.ralmenex.bravaro.viewer.utils;

import android.util.Log;

import com.ralmenex.bravaro.viewer.App;

/**
 * Default handler for uncaught exceptions: logs the exception under the app name, then hands it
 * to the handler that was the default before this one, if any.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The previous default is read at construction, so create the instance before installing it.
     * One created after installing would find itself and call itself again and again.
     */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(App.APP_NAME, "Uncaught exception in thread " + thread.getName(), throwable);
        if (previousHandler != null)
            previousHandler.uncaughtException(thread, throwable);
    }
}
