package com.torrovik.manager;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.melvinia.beacon.BeaconInitProvider;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The app as the tests run it (robolectric.properties): each test starts with no notification
 * observers left by the activities and fragments of the tests before it in the same JVM.
 * Robolectric doesn't start the manifest's content providers: the help-centre SDK's is started
 * here before Application.onCreate, as the platform does (not FileProvider, whose static cache
 * would keep the first test's files directory).
 */
public class TestMyApplication extends MyApplication implements TestLifecycleApplication {
    @Override
    public void onCreate() {
        try {
            new BeaconInitProvider().attachInfo(this, getPackageManager().getProviderInfo(new ComponentName(this, BeaconInitProvider.class), 0));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
        try {
            Field instance = NotificationCenter.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
    }
}
