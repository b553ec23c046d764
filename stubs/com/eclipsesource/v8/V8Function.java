// Stand-in for J2V8 (com.eclipsesource.v8), whose only served build is for x86 Linux: an engine
// that runs no script. Objects hold values, and functions are the Java callbacks registered on them.
package com.eclipsesource.v8;

public class V8Function extends V8Object {
    /** What the function does when called. */
    public interface Body {
        Object call(V8Object receiver, V8Array parameters);
    }

    private final Body body;

    public V8Function(Body body) {
        this.body = body;
    }

    public Object call(V8Object receiver, V8Array parameters) {
        if (isReleased()) throw new IllegalStateException("Function has been released");
        return body.call(receiver, parameters == null ? new V8Array() : parameters);
    }

    @Override
    public V8Function twin() {
        V8Function twin = new V8Function(body);
        twin.released = released;
        return twin;
    }
}
