/*
 * Callback type whose run method takes one argument of the given type.
 */
package com.torrovik.manager;

public interface ArgumentedRunnable<Type> {
    void run(Type args);
}
