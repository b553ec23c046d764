// Stand-in for J2V8 (com.eclipsesource.v8), whose only served build is for x86 Linux: an engine
// that runs no script. Objects hold values, and functions are the Java callbacks registered on them.
package com.eclipsesource.v8;

/** Thrown when a function expected to return a value returns undefined. */
public class V8ResultUndefined extends RuntimeException {
    public V8ResultUndefined(String message) {
        super(message);
    }
}
