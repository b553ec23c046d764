package com.torrovik.manager.customer;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.TestServer;
import com.torrovik.manager.Wait;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.ServiceAuthResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import server.ApiServer;

/** Test support for the customer, sale and manage tests: a login through Auth and waits on the app's calls. */
public final class Session {
    private static final Object NULL = new Object();

    /** Starts the server stand-in and logs in as the demo business, with its auth info loaded. */
    public static ApiServer login() {
        ApiServer server = TestServer.start();
        ServiceAuthResponse response = call(h -> new Auth().login(Auth.USER_TYPE_LOCATION, "demo", "demo", h));
        Auth.login(response.item);
        AtomicReference<Object> info = new AtomicReference<>();
        DataManager.getInstance().getAuthInfo(true, new DataManager.DataHandler<Auth.Info>() {
            @Override public void onSuccess(Auth.Info back) { info.set(back); }
            @Override public void onError(Exception e) { info.set(e); }
        });
        Wait.until(() -> info.get() != null);
        if (info.get() instanceof Exception) throw new AssertionError((Exception) info.get());
        return server;
    }

    /** Runs one of the app's service calls and waits for its result. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Consumer<ServiceTaskResponseHandler<T>> request) {
        AtomicReference<Object> out = new AtomicReference<>();
        request.accept(new ServiceTaskResponseHandler<T>() {
            @Override public void onTaskCompleted(T response) { out.set(response == null ? NULL : response); }
            @Override public void onError(Exception exception) { out.set(exception); }
        });
        Wait.until(() -> out.get() != null);
        if (out.get() instanceof Exception) throw new AssertionError((Exception) out.get());
        return out.get() == NULL ? null : (T) out.get();
    }

    /** Waits for a dialog fragment with the tag to be showing. */
    @SuppressWarnings("unchecked")
    public static <D extends DialogFragment> D dialog(FragmentManager manager, String tag) {
        Wait.until(() -> manager.findFragmentByTag(tag) != null && ((DialogFragment) manager.findFragmentByTag(tag)).getDialog() != null
                && ((DialogFragment) manager.findFragmentByTag(tag)).getDialog().isShowing());
        Wait.until(() -> true);
        return (D) manager.findFragmentByTag(tag);
    }

    /** Clicks a button of a showing android.app.AlertDialog (also a dialog fragment's). */
    public static void click(android.app.Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        Wait.until(() -> true);
    }

    /** Clicks "yes" on the latest plain alert (delete confirmations and the like). */
    public static void confirmLatestAlert() {
        click(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Waits until the app's progress dialog has given way to a reply (an alert that is not a progress dialog). */
    public static AlertDialog awaitAlert() {
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The payloads (userInfo) of a table's rows, in order. */
    public static List<Object> rows(GroupedTableFragment.GroupedTableAdapter adapter) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            GroupedTableFragment.GroupedTableAdapter.TableItem item = adapter.getItem(i);
            if (item != null && item.userInfo != null) out.add(item.userInfo);
        }
        return out;
    }

    /** The texts of a table's rows, in order. */
    public static List<String> texts(GroupedTableFragment.GroupedTableAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            GroupedTableFragment.GroupedTableAdapter.TableItem item = adapter.getItem(i);
            if (item != null && item.text != null) out.add(item.text);
        }
        return out;
    }
}
