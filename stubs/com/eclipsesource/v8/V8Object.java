// Stand-in for J2V8 (com.eclipsesource.v8), whose only served build is for x86 Linux: an engine
// that runs no script. Objects hold values, and functions are the Java callbacks registered on them.
package com.eclipsesource.v8;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class V8Object extends V8Value {
    final Map<String, Object> properties;

    /**
     * Values live in a Java map with no engine behind them, whereas J2V8's V8Object can only be
     * created with a V8 runtime.
     */
    public V8Object() {
        this(new LinkedHashMap<String, Object>());
    }

    private V8Object(Map<String, Object> properties) {
        this.properties = properties;
    }

    public String[] getKeys() {
        return properties.keySet().toArray(new String[0]);
    }

    public V8Object add(String key, int value) { return put(key, value); }
    public V8Object add(String key, double value) { return put(key, value); }
    public V8Object add(String key, boolean value) { return put(key, value); }
    public V8Object add(String key, String value) { return put(key, value); }
    public V8Object add(String key, V8Value value) { return put(key, value); }

    private synchronized V8Object put(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    public synchronized int getType(String key) {
        return properties.containsKey(key) ? typeOf(properties.get(key)) : UNDEFINED;
    }

    public synchronized Object get(String key) {
        return properties.containsKey(key) ? properties.get(key) : UNDEFINED_VALUE;
    }

    public int getInteger(String key) {
        Object value = get(key);
        if (value instanceof Number) return ((Number) value).intValue();
        throw new V8ResultUndefined(key + " is not an integer");
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof String) return (String) value;
        throw new V8ResultUndefined(key + " is not a string");
    }

    public V8Object getObject(String key) {
        Object value = get(key);
        if (value instanceof V8Object) return (V8Object) value;
        if (value == null) return null;
        throw new V8ResultUndefined(key + " is not an object");
    }

    /** Adds a function under the name that calls the Java callback. */
    public V8Object registerJavaMethod(final JavaVoidCallback callback, String jsFunctionName) {
        return put(jsFunctionName, new V8Function(new V8Function.Body() {
            @Override public Object call(V8Object receiver, V8Array parameters) {
                callback.invoke(receiver, parameters);
                return UNDEFINED_VALUE;
            }
        }));
    }

    /**
     * Adds a function that calls the named public method of the object, the JS arguments as its
     * parameters (null types: the method takes none).
     */
    public V8Object registerJavaMethod(final Object object, String methodName, String jsFunctionName, Class<?>[] parameterTypes) {
        final Method method;
        try {
            method = object.getClass().getMethod(methodName, parameterTypes == null ? new Class<?>[0] : parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No method " + methodName, e);
        }
        method.setAccessible(true);
        return put(jsFunctionName, new V8Function(new V8Function.Body() {
            @Override public Object call(V8Object receiver, V8Array parameters) {
                Object[] args = new Object[method.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    Object arg = i < parameters.length() ? parameters.get(i) : UNDEFINED_VALUE;
                    args[i] = arg instanceof Undefined && !V8Value.class.isAssignableFrom(method.getParameterTypes()[i]) ? null : arg;
                }
                try {
                    Object result = method.invoke(object, args);
                    return method.getReturnType() == void.class ? UNDEFINED_VALUE : result;
                } catch (Exception e) {
                    throw new IllegalStateException("Calling " + method.getName() + " failed", e);
                }
            }
        }));
    }

    /**
     * Only Java callbacks stored as V8Function properties can run here, whereas J2V8 runs any
     * script function the object holds.
     */
    private Object execute(String name, V8Array parameters) {
        Object function = get(name);
        if (!(function instanceof V8Function)) throw new IllegalStateException("TypeError: " + name + " is not a function");
        return ((V8Function) function).call(this, parameters);
    }

    public void executeVoidFunction(String name, V8Array parameters) {
        execute(name, parameters);
    }

    public int executeIntegerFunction(String name, V8Array parameters) {
        Object result = execute(name, parameters);
        if (!(result instanceof Number)) throw new V8ResultUndefined(name + " returned no integer");
        return ((Number) result).intValue();
    }

    public String executeStringFunction(String name, V8Array parameters) {
        Object result = execute(name, parameters);
        if (!(result instanceof String)) throw new V8ResultUndefined(name + " returned no string");
        return (String) result;
    }

    public V8Object executeObjectFunction(String name, V8Array parameters) {
        Object result = execute(name, parameters);
        if (result == null || result instanceof V8Object) return (V8Object) result;
        throw new V8ResultUndefined(name + " returned no object");
    }

    /**
     * Releasing a twin here also marks the original and every other twin released, since they
     * share one flag and one map; in J2V8 each twin is a separate handle that is released on its
     * own.
     */
    @Override
    public V8Object twin() {
        V8Object twin = new V8Object(properties);
        twin.released = released;
        return twin;
    }
}
