// Stand-in for J2V8 (com.eclipsesource.v8), whose only served build is for x86 Linux: an engine
// that runs no script. Objects hold values, and functions are the Java callbacks registered on them.
package com.eclipsesource.v8;

public abstract class V8Value {
    public static final int NULL = 0;
    public static final int UNKNOWN = 0;
    public static final int INTEGER = 1;
    public static final int DOUBLE = 2;
    public static final int BOOLEAN = 3;
    public static final int STRING = 4;
    public static final int V8_ARRAY = 5;
    public static final int V8_OBJECT = 6;
    public static final int V8_FUNCTION = 7;
    public static final int UNDEFINED = 99;

    /** Shared between a value and its twins, as a handle to the same object. */
    boolean[] released = { false };

    public boolean isUndefined() {
        return false;
    }

    public boolean isReleased() {
        return released[0];
    }

    public void release() {
        released[0] = true;
    }

    public abstract V8Value twin();

    static int typeOf(Object value) {
        if (value == null) return NULL;
        if (value instanceof Undefined) return UNDEFINED;
        if (value instanceof Integer) return INTEGER;
        if (value instanceof Double) return DOUBLE;
        if (value instanceof Boolean) return BOOLEAN;
        if (value instanceof String) return STRING;
        if (value instanceof V8Function) return V8_FUNCTION;
        if (value instanceof V8Array) return V8_ARRAY;
        return V8_OBJECT;
    }

    /** The undefined value: what reading a missing property gives. */
    static final class Undefined extends V8Array {
        @Override public boolean isUndefined() { return true; }
        @Override public Undefined twin() { return this; }
    }

    static final Undefined UNDEFINED_VALUE = new Undefined();
}
