package com.elvaza.StellioLite.Helpers;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Formats a throwable as the full stack trace text, causes included.
 */
public class StackTraces {

    public static String format(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
