/* Stand-in for the host platform's shared logger: not the platform's code. */
package com.uinv.manage.util;

import com.uinv.utils.Log;

public class Loggers {
    private static Log log = new Log("manage");

    public static void dLog(String message) {
        log.dLog(message);
    }

    public static void eLog(String message) {
        log.eLog(message);
    }
}
