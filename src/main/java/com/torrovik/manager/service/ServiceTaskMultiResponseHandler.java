package com.torrovik.manager.service;

/**
 * A response handler for requests made of several pages, told of each page as it arrives.
 */
public interface ServiceTaskMultiResponseHandler<T> extends ServiceTaskResponseHandler<T> {
    void onProgress(Double progress, Integer page, Integer pages);
}
