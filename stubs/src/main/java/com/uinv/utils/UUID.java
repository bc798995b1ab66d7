/* Stand-in for the host platform's id generator: not the platform's code. */
package com.uinv.utils;

public class UUID {
    public static String getID() {
        return java.util.UUID.randomUUID().toString();
    }
}
