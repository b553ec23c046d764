package com.torrovik.manager.service;

/**
 * Builds a ServiceTask's request and parses its reply; both run on the task's background thread.
 */
public interface ServiceTaskHandler<T> {
    ServiceTask.HttpRequest getRequest();

    T getResponse(ServiceTask.HttpResponse response);
}
