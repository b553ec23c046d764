// Stand-in for J2V8 (com.eclipsesource.v8), whose only served build is for x86 Linux: an engine
// that runs no script. Objects hold values, and functions are the Java callbacks registered on them.
package com.eclipsesource.v8;

public interface JavaVoidCallback {
    void invoke(V8Object receiver, V8Array parameters);
}
