/*
 * Shows a web page inside a dialog and lets that page report a result back to the app. The URL and
 * a Callback go in through show; the page loads with JavaScript on and can call
 * integrationCallback with a JSON string. The "success" and "error" fields of that string are
 * turned into onSuccess or onError. pageUrl follows every navigation, so a call is only accepted
 * while the page shown has the same origin as the URL the dialog was opened with.
 */
package com.torrovik.manager.integrations.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.BaseDialog;
import com.torrovik.manager.R;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class WebViewDialog extends BaseDialog {
    private static final String TAG = "Torrovik::" + "WebViewDialog";

    /**
     * Receives the page's verdict; it is not saved with the dialog, so after the dialog is
     * recreated, results are only logged.
     */
    public interface Callback {
        void onSuccess();
        void onError(Exception e);
    }

    private WebView webView;
    private ProgressBar progress;
    private String url;
    /** The page now shown; only the origin the dialog opened may call the bridge. */
    private volatile String pageUrl;
    private Callback callback;

    public WebViewDialog() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The callback belongs to the screen that opened the dialog and can't be kept; the page
        // can, so a recreated dialog goes on showing it.
        outState.putString("url", url);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation the URL comes back from the saved state; on first creation it was set by
        // show, which must be called before the dialog is built.
        if (savedInstanceState != null) url = savedInstanceState.getString("url");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_integration_web_view, null);

        progress = view.findViewById(R.id.progress);
        webView = (WebView)view.findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the page to call
        // window.TorrovikIntegration.integrationCallback(jsonString).
        webSettings.setJavaScriptEnabled(true);
        // The bridge is this dialog, so any method marked @JavascriptInterface on it can be called
        // by whatever page is loaded.
        webView.addJavascriptInterface(this, "TorrovikIntegration");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeping navigation inside the WebView means each new page goes through
                // onPageStarted, which keeps pageUrl up to date.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getActivity(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Updated at every navigation start, so after a redirect to another origin, bridge
                // calls are ignored until the page is back on the opening origin.
                pageUrl = url;
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(url);

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Compares scheme and host without regard to case, and the port exactly; Uri.getPort gives -1
     * when no port is written, so an explicit :443 and an omitted port count as different origins.
     */
    private static boolean sameOrigin(String a, String b) {
        if(a == null || b == null) return false;
        Uri x = Uri.parse(a);
        Uri y = Uri.parse(b);
        return x.getScheme() != null && x.getScheme().equalsIgnoreCase(y.getScheme())
                && x.getHost() != null && x.getHost().equalsIgnoreCase(y.getHost())
                && x.getPort() == y.getPort();
    }

    public void show(FragmentManager manager, String tag, String url, Callback callback) {
        this.callback = callback;
        this.url = url;
        // Starts equal to url so that the check already passes before the first onPageStarted.
        this.pageUrl = url;

        super.show(manager, tag);
    }

    /**
     * Called by WebView on a background thread rather than the main thread, which is why pageUrl
     * is volatile.
     */
    @JavascriptInterface
    public void integrationCallback(String obj) {
        // Only a page on the origin the dialog opened may report a result.
        if (!sameOrigin(url, pageUrl)) return;
        try {
            Log.d(TAG, "obj: " + obj);
            JSONObject json = new JSONObject(obj);
            // A missing "success" counts as false, and a missing "error" gives a RuntimeException
            // with a null message; a malformed JSON string or a non-boolean "success" is caught
            // below and sent to onError.
            Boolean success = json.has("success") ? json.getBoolean("success") : false;
            String error = json.has("error") ? json.getString("error") : null;

            Log.d(TAG, "INTEGRATION CALLBACK: s:" + success + " e:" + error);

            if(callback != null) {
                if(success) callback.onSuccess();
                else callback.onError(new RuntimeException(error));
            }
        }
        catch(Exception e) {
            Log.d(TAG, "e: " + e);
            if(callback != null) callback.onError(e);
        }
    }
}
