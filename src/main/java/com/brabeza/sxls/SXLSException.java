package com.brabeza.sxls;

/**
 * Thrown when a plan cannot be read: the file does not open, or a row holds a value that is not
 * valid.
 */
public class SXLSException extends Exception {

    public SXLSException(String message) {
        super(message);
    }

    public SXLSException(Throwable cause, String message) {
        super(message, cause);
    }
}
