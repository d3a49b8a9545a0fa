package com.selrelor.apkinstaller;

public final class R {
    private R() {}

    public static final class xml {
        public static int apk_paths = 0x7f100000;

        private xml() {}
    }
}
