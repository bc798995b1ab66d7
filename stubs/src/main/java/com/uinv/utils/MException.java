/* Stand-in for the host platform's checked exception: not the platform's code. */
package com.uinv.utils;

public class MException extends Exception {
    public MException(String message) {
        super(message);
    }
}
