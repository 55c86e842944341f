/**
 * Stand-in for the Tapjoy SDK's TJError: code and message of a failed placement request.
 */
package com.tapjoy;

public class TJError {

    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "TJError{code=" + code + ", message=" + message + "}";
    }
}
