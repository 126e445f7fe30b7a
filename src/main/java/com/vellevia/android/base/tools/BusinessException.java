package com.vellevia.android.base.tools;

/**
 * An error that the server reports, with the server's message.
 */
public class BusinessException extends Exception {

    public BusinessException(String message) {
        super(message);
    }
}
