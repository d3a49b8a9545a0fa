package com.lanrodex.sdk;

import java.io.Closeable;
import java.io.IOException;

final class Utils {
    private Utils() {
    }

    /** Closes quietly: a null or a failing close does nothing. */
    static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException e) {
                // Nothing to do.
            }
        }
    }
}
