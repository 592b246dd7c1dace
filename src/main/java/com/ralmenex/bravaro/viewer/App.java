/*
 * Application start-up code that stores the app name in a static field and installs one handler
 * for uncaught exceptions on every thread.
 */
package com.ralmenex.bravaro.viewer;

import android.app.Application;

import com.ralmenex.bravaro.viewer.utils.ExceptionHandler;

    public class App extends Application {

        /**
         * Stays null until onCreate has run.
         */
        public static String APP_NAME;

        @Override
        public void onCreate() {
            super.onCreate();
            APP_NAME = getString(R.string.app_name);
            ExceptionHandler exceptionHandler = new ExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        }
    }
