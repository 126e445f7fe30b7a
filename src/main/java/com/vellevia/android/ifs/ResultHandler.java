package com.vellevia.android.ifs;

/**
 * The answer of an asynchronous job, given on the UI thread.
 */
public interface ResultHandler<T> {

    void handle(T value);

    void handleException(Exception e);
}
