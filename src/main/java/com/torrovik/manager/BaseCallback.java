/*
 * Callback with a single no-argument completion method.
 */
package com.torrovik.manager;

public interface BaseCallback {
    void complete();
}
