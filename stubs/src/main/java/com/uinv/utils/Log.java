/* Stand-in for the host platform's logger: not the platform's code. Writes to standard out and error. */
package com.uinv.utils;

public class Log {
    public static Log single = new Log("tsdd");

    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void dLog(String message) {
        System.out.println("[" + name + "] DEBUG " + message);
    }

    public void iLog(String message) {
        System.out.println("[" + name + "] INFO " + message);
    }

    public void eLog(String message) {
        System.err.println("[" + name + "] ERROR " + message);
    }

    public void eLog(Throwable e) {
        eLog(String.valueOf(e));
        e.printStackTrace();
    }
}
