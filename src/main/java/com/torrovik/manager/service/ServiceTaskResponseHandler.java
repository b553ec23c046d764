package com.torrovik.manager.service;

/**
 * Receives a ServiceTask's result on the main thread.
 */
public interface ServiceTaskResponseHandler<T> {
    void onTaskCompleted(T response);

    void onError(Exception exception);
}
