package com.evnetro.models;

/**
 * Error body of the back end, e.g. {"errorCode":1,"errorMessage":"Invalid destination"}.
 */
public class BasicApiErrorResponse {

    private int errorCode;
    private String errorMessage;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
