package com.torrovik.manager;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Posts named notifications to their observers. Observers run on the main thread: a post made on
 * the main thread is delivered before postNotification returns, a post from any other thread is
 * handed to the main thread.
 */
public class NotificationCenter {
    public interface Callback {
        void notificationPosted(Object object);
    }

    private static NotificationCenter sInstance;

    private final HashMap<String, ArrayList<Callback>> mObservers = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized NotificationCenter getInstance() {
        if (sInstance == null) sInstance = new NotificationCenter();
        return sInstance;
    }

    public synchronized void addObserver(String name, Callback callback) {
        ArrayList<Callback> observers = mObservers.get(name);
        if (observers == null) {
            observers = new ArrayList<>();
            mObservers.put(name, observers);
        }
        observers.add(callback);
    }

    public synchronized void removeObserver(String name, Callback callback) {
        ArrayList<Callback> observers = mObservers.get(name);
        if (observers != null) observers.remove(callback);
    }

    /** A callback registered on behalf of target, so removeObserver(target) can find it. */
    public abstract static class TargetCallback implements Callback {
        final Object target;

        public TargetCallback(Object target) {
            this.target = target;
        }
    }

    /** Removes every TargetCallback of target, the reflective addObserver's ones included. */
    public synchronized void removeObserver(Object target) {
        for (ArrayList<Callback> observers : mObservers.values()) {
            for (int i = observers.size() - 1; i >= 0; i--) {
                if (observers.get(i) instanceof TargetCallback && ((TargetCallback) observers.get(i)).target == target) observers.remove(i);
            }
        }
    }

    /**
     * The method takes one argument and is invoked on target with the posted object. A posted
     * object the parameter can't take is not delivered to this observer.
     */
    public void addObserver(String name, final Object target, final Method method) {
        method.setAccessible(true);
        addObserver(name, new TargetCallback(target) {
            @Override
            public void notificationPosted(Object object) {
                if (object != null && !boxed(method.getParameterTypes()[0]).isInstance(object)) return;
                try {
                    method.invoke(target, object);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }

    public void postNotification(final String name, final Object object) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    postNotification(name, object);
                }
            });
            return;
        }

        // A copy, so observers may add observers while being notified.
        ArrayList<Callback> observers;
        synchronized (this) {
            ArrayList<Callback> registered = mObservers.get(name);
            if (registered == null) return;
            observers = new ArrayList<>(registered);
        }
        for (Callback observer : observers) {
            observer.notificationPosted(object);
        }
    }
}
