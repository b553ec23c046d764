/*
 * Shows a modal error dialog for an exception, titled "Error", whose OK button runs an optional
 * completion callback. The ServiceException overload adds a neutral button when the exception
 * carries a link: it opens the app URL through MyApplication.openUrl when one is present, and
 * otherwise opens the web URL in a view intent. Both overloads do nothing when the context or the
 * exception is null.
 */
package com.torrovik.manager.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.torrovik.manager.MyApplication;

public class ExceptionAlert {
    private static final String TAG = "Torrovik" + "::" + "ExceptionAlert";

    public static void show(String title, Context context, Exception exception, final Runnable completion) {
        if (context != null) {
            if (exception != null) {
                // Concatenating with an empty string turns a null message into the text "null"
                // instead of failing.
                String message = "" + exception.getMessage();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Not cancellable, so the dialog closes only through a button, and completion runs
                // only when one is pressed.
                builder.setTitle("Error")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (completion != null) {
                                    completion.run();
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    public static void show(String title, final Context context, final ServiceException exception, final Runnable completion) {
        if (context != null) {
            if (exception != null) {
                String message = "" + exception.getMessage();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Error")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (completion != null) {
                                    completion.run();
                                }
                            }
                        });

                if (exception.link != null) {
                    builder.setNeutralButton(exception.link.title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // An empty app URL counts as absent and falls back to the web URL;
                            // completion runs after either launch.
                            if (exception.link.url.app != null && exception.link.url.app.length() > 0) {
                                MyApplication.openUrl(context, exception.link.url.app);
                                if (completion != null) {
                                    completion.run();
                                }
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(exception.link.url.web));
                                context.startActivity(intent);
                                if (completion != null) {
                                    completion.run();
                                }
                            }
                        }
                    });
                }

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

}
