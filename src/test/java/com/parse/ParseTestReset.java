package com.parse;

/** Parse keeps static state per class loader; each test starts it anew. */
public final class ParseTestReset {
    public static void destroy() {
        Parse.destroy();
    }
}
