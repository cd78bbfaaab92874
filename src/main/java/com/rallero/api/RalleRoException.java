package com.rallero.api;

/**
 * Unchecked error of the SDK's public API.
 */
public class RalleRoException extends RuntimeException {

    public RalleRoException() {
        super();
    }

    public RalleRoException(String msg) {
        super(msg);
    }
}
