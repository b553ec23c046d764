// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

import android.util.Log;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The SDK's JS engine: one thread that every JS access runs on, the JS classes the SDK defines
 * (written in Java here, since the engine runs no script), and conversions between Java and JS.
 */
class RetailEngine {
    interface JsClass {
        void construct(V8Object self, V8Array args);
    }

    private static RetailEngine instance;
    private final Executor executor = new Executor();
    private final Converter converter = new Converter();
    private final Map<String, JsClass> classes = new ConcurrentHashMap<>();
    private final Map<String, V8Object> globals = new ConcurrentHashMap<>();

    static synchronized RetailEngine get() {
        if (instance == null) instance = new RetailEngine();
        return instance;
    }

    private RetailEngine() {
        V8Object json = new V8Object();
        json.add("stringify", new V8Function(new V8Function.Body() {
            @Override public Object call(V8Object receiver, V8Array parameters) {
                // Called with no argument, this returns the text null, because toJson(null) gives
                // JSONObject.NULL. JavaScript's JSON.stringify returns undefined in that case.
                return String.valueOf(toJson(parameters.length() > 0 ? parameters.getObject(0) : null));
            }
        }));
        globals.put("JSON", json);
    }

    void defineClass(String name, JsClass jsClass) {
        classes.put(name, jsClass);
    }

    Executor getExecutor() { return executor; }
    Converter getConverter() { return converter; }

    V8Object createJsObject() {
        return new V8Object();
    }

    /** A new object of the named class; a class the engine doesn't define gives a plain object. */
    V8Object createJsObject(String className, V8Array args) {
        V8Object object = new V8Object();
        JsClass jsClass = classes.get(className);
        if (jsClass != null) jsClass.construct(object, args == null ? new V8Array() : args);
        return object;
    }

    V8Array createJsArray() {
        return new V8Array();
    }

    V8Array getEmptyArray() {
        return new V8Array();
    }

    V8Object getJsObject(String name) {
        return globals.get(name);
    }

    V8Object asJsError(String message, String code, String developerMessage) {
        V8Object error = new V8Object();
        error.add("message", message);
        error.add("code", code);
        error.add("developerMessage", developerMessage);
        return error;
    }

    static Object toJson(Object value) {
        try {
            if (value instanceof V8Function || (value instanceof V8Value && ((V8Value) value).isUndefined())) return JSONObject.NULL;
            if (value instanceof V8Array) {
                V8Array array = (V8Array) value;
                JSONArray json = new JSONArray();
                for (int i = 0; i < array.length(); i++) json.put(toJson(array.get(i)));
                return json;
            }
            if (value instanceof V8Object) {
                V8Object object = (V8Object) value;
                JSONObject json = new JSONObject();
                // A key whose value is a function or undefined is kept here with a null value,
                // because toJson maps both to JSONObject.NULL. JavaScript's JSON.stringify leaves
                // such keys out of an object and writes null only for array elements.
                for (String key : object.getKeys()) json.put(key, toJson(object.get(key)));
                return json;
            }
            return value == null ? JSONObject.NULL : value;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs work on the engine thread; work started on that thread runs at once. */
    static class Executor {
        private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "RetailSDK-JS");
            t.setDaemon(true);
            return t;
        });
        private volatile Thread engineThread;

        void run(Runnable work) {
            run(() -> { work.run(); return null; });
        }

        <T> T run(Callable<T> work) {
            try {
                if (Thread.currentThread() == engineThread) return work.call();
                Future<T> result = thread.submit(() -> { engineThread = Thread.currentThread(); return work.call(); });
                return result.get();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                throw new IllegalStateException(cause);
            }
        }

        void runNoWait(Runnable work) {
            thread.execute(() -> {
                engineThread = Thread.currentThread();
                try {
                    work.run();
                } catch (RuntimeException e) {
                    Log.e("RetailSDK", "JS task failed", e);
                }
            });
        }
    }

    /** Converts between JS values and the SDK's Java objects. */
    static class Converter {
        /** Wraps a JS object in the Java class backed by it (its (V8Object) constructor). */
        Object asNative(V8Object value, Class<?> type) {
            if (value == null || value.isUndefined()) return null;
            try {
                Constructor<?> constructor = type.getDeclaredConstructor(V8Object.class);
                constructor.setAccessible(true);
                return constructor.newInstance(value);
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot convert to " + type.getSimpleName(), e);
            }
        }

        V8Object asJsObject(Map<String, ? super Object> map) {
            if (map == null) return null;
            V8Object object = new V8Object();
            for (Map.Entry<String, ? super Object> entry : map.entrySet()) {
                Object value = asJs(entry.getValue());
                if (value instanceof String) object.add(entry.getKey(), (String) value);
                else if (value instanceof Integer) object.add(entry.getKey(), (Integer) value);
                else if (value instanceof Number) object.add(entry.getKey(), ((Number) value).doubleValue());
                else if (value instanceof Boolean) object.add(entry.getKey(), (Boolean) value);
                else if (value instanceof V8Value) object.add(entry.getKey(), (V8Value) value);
            }
            return object;
        }

        @SuppressWarnings("unchecked")
        Object asJs(Object value) {
            if (value instanceof PayPalRetailObject) return ((PayPalRetailObject) value).impl;
            if (value instanceof Map) return asJsObject((Map<String, ? super Object>) value);
            return value;
        }
    }
}
