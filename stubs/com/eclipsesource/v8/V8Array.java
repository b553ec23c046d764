// Stand-in for J2V8 (com.eclipsesource.v8), whose only served build is for x86 Linux: an engine
// that runs no script. Objects hold values, and functions are the Java callbacks registered on them.
package com.eclipsesource.v8;

import java.util.ArrayList;
import java.util.List;

public class V8Array extends V8Object {
    final List<Object> items;

    public V8Array() {
        this(new ArrayList<Object>());
    }

    private V8Array(List<Object> items) {
        this.items = items;
    }

    public synchronized int length() {
        return items.size();
    }

    private synchronized V8Array append(Object value) {
        items.add(value);
        return this;
    }

    public V8Array push(int value) { return append(value); }
    public V8Array push(String value) { return append(value); }
    public V8Array push(V8Value value) { return append(value); }

    /** Numbers, booleans, strings and V8 values keep their type; null stays null. */
    public V8Array push(Object value) {
        if (value instanceof Integer || value instanceof Double || value instanceof Boolean || value instanceof String || value instanceof V8Value || value == null)
            return append(value);
        if (value instanceof Number) return append(((Number) value).doubleValue());
        throw new IllegalArgumentException("Unsupported value " + value.getClass());
    }

    public V8Array pushUndefined() {
        return append(UNDEFINED_VALUE);
    }

    public synchronized Object get(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : UNDEFINED_VALUE;
    }

    public int getType(int index) {
        return typeOf(get(index));
    }

    public String getString(int index) {
        Object value = get(index);
        if (value instanceof String) return (String) value;
        throw new V8ResultUndefined("Item " + index + " is not a string");
    }

    public V8Object getObject(int index) {
        Object value = get(index);
        if (value == null || value instanceof V8Object) return (V8Object) value;
        throw new V8ResultUndefined("Item " + index + " is not an object");
    }

    @Override
    public V8Array twin() {
        V8Array twin = new V8Array(items);
        twin.released = released;
        return twin;
    }
}
