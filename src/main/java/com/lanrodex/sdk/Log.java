package com.lanrodex.sdk;

/** The SDK's logger: writes to Android's log at error level. */
final class Log {
    private static final String TAG = "lanrodex";

    private Log() {
    }

    static void e(String message) {
        android.util.Log.e(TAG, message);
    }

    static void e(Throwable error) {
        android.util.Log.e(TAG, String.valueOf(error.getMessage()), error);
    }
}
