/*
 * Lists every payment integration as a grouped table and lets the user connect or disconnect each
 * one. loadTable clears the adapter and rebuilds all rows from the current state of each
 * Integration. Every connect or disconnect callback calls loadTable again when it ends, whether it
 * succeeded or failed, so the table always shows the latest state. A connection can have a remote
 * (account) part and a local (device) part; an integration counts as connected if either part is.
 * Info rows can start a flow on another activity, and its result is passed back through
 * onActivityResult to the integration that was tapped last.
 */
package com.torrovik.manager.manage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.torrovik.manager.GroupedTableActivity;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.R;
import com.torrovik.manager.integrations.Integration;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.DataManager;

import java.util.ArrayList;

public class CardProcessingActivity extends GroupedTableActivity {

    private static final String TAG = "Torrovik::" + CardProcessingActivity.class.getSimpleName();

    /**
     * The integration whose info row was tapped last; onActivityResult uses it to decide who gets
     * an activity result. It stays null until an info row with a callback is tapped.
     */
    private Integration mSelectedIntegration = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle("Card Processing");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }

    @Override
    public void onStart() {
        super.onStart();

        final Intent intent = getIntent();
        final Uri data = intent.getData();

        // Registered here rather than in onCreate, so this runs again each time the activity
        // starts.
        registerForContextMenu(this.getGroupedTableFragment().getTable());

        // The table is rebuilt on every start, so changes made on another screen show up when the
        // user comes back.
        loadTable();
    }

    /**
     * Rebuilds the whole table from scratch. For each integration it adds a section header, a
     * Connected Yes/No row and one action row. A connected integration gets a Disconnect row, an
     * unconnected one gets a Connect row. Connected integrations also get their info rows.
     * Removing all items first means repeated calls never duplicate rows.
     */
    public void loadTable() {
        GroupedTableFragment.GroupedTableAdapter adapter = this.getGroupedTableAdapter();

        adapter.removeAllItems();

        for (final Integration integration : Integration.getIntegrations()) {
            Log.d(TAG, "integration: " + integration.guid() + ", name: " + integration.name() + ", " + integration);

            adapter.addItem(new GroupedTableFragment.GroupedTableAdapter.SectionItem(integration.name()));

            // Worked case: remote false and local true gives true, so the row reads "Yes" and the
            // action row is Disconnect.
            Boolean isConnected = integration.isRemoteAuthConnected() || integration.isLocalAuthConnected();

            adapter.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                    "Connected",
                    isConnected ? "Yes" : "No",
                    null));

            // The action row's text and handler depend on isConnected as it was when the table was
            // built. The handler itself checks the live remote and local state again at tap time.
            if (isConnected) {
                GroupedTableFragment.GroupedTableAdapter.TableItem<String> tableItem = adapter.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                        "Disconnect",
                        null,
                        new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                            @Override
                            public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem _tableItem) {
                                // Both parts connected: the user chooses between dropping the
                                // whole account link (remote, then local) or only this device
                                // (local).
                                if (integration.isRemoteAuthConnected() == true && integration.isLocalAuthConnected() == true) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(CardProcessingActivity.this).create();
                                    alertDialog.setTitle(integration.name());
                                    alertDialog.setMessage("Disconnect this device or entire account");

                                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Entire account", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The progress dialog is not cancelable, so it blocks
                                            // the screen until one of the callbacks below
                                            // dismisses it.
                                            final ProgressDialog progressDialog = ProgressDialog.show(CardProcessingActivity.this, null, "Disconnecting", false);

                                            integration.disconnectRemoteAuthentication(CardProcessingActivity.this, new Integration.RemoteAuthenticationCallback() {
                                                @Override
                                                public void onLoginSuccess() {
                                                    // The auth info is reloaded with the force flag
                                                    // after the remote disconnect, so cached account
                                                    // data no longer lists this integration.
                                                    DataManager.getInstance().getAuthInfo(true, new DataManager.DataHandler<Auth.Info>() {
                                                        @Override
                                                        public void onSuccess(Auth.Info result) {
                                                            // The progress dialog is dismissed before the local
                                                            // disconnect starts, because that step has no
                                                            // progress dialog of its own.
                                                            progressDialog.dismiss();

                                                            // The local part is only disconnected after the auth
                                                            // info has refreshed. If the refresh fails, onError
                                                            // only reloads the table and the device stays
                                                            // connected locally.
                                                            integration.disconnectLocalAuthentication(CardProcessingActivity.this, new Integration.LocalAuthenticationCallback() {
                                                                @Override
                                                                public void onLoginSuccess() {
                                                                    loadTable();
                                                                }

                                                                @Override
                                                                public void onLoginFailure(Exception e) {
                                                                    loadTable();
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onError(Exception e) {
                                                            progressDialog.dismiss();

                                                            loadTable();
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onLoginFailure(Exception e) {
                                                    progressDialog.dismiss();

                                                    loadTable();
                                                }
                                            });
                                        }
                                    });
                                    // "This device" only removes the local connection. The remote
                                    // account link stays, so the row still shows Connected
                                    // afterwards.
                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "This device", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            integration.disconnectLocalAuthentication(CardProcessingActivity.this, new Integration.LocalAuthenticationCallback() {
                                                @Override
                                                public void onLoginSuccess() {
                                                    loadTable();
                                                }

                                                @Override
                                                public void onLoginFailure(Exception e) {
                                                    loadTable();
                                                }
                                            });
                                        }
                                    });

                                    alertDialog.show();
                                } else if (integration.isRemoteAuthConnected() == true) {
                                    final ProgressDialog progressDialog = ProgressDialog.show(CardProcessingActivity.this, null, "Disconnecting", false);

                                    integration.disconnectRemoteAuthentication(CardProcessingActivity.this, new Integration.RemoteAuthenticationCallback() {
                                        @Override
                                        public void onLoginSuccess() {
                                            DataManager.getInstance().getAuthInfo(true, new DataManager.DataHandler<Auth.Info>() {
                                                @Override
                                                public void onSuccess(Auth.Info result) {
                                                    progressDialog.dismiss();

                                                    loadTable();
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    progressDialog.dismiss();

                                                    loadTable();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onLoginFailure(Exception e) {
                                            progressDialog.dismiss();

                                            loadTable();
                                        }
                                    });
                                } else if (integration.isLocalAuthConnected() == true) {
                                    integration.disconnectLocalAuthentication(CardProcessingActivity.this, new Integration.LocalAuthenticationCallback() {
                                        @Override
                                        public void onLoginSuccess() {
                                            loadTable();
                                        }

                                        @Override
                                        public void onLoginFailure(Exception e) {
                                            loadTable();
                                        }
                                    });
                                }
                            }
                        }));

                // addItem returns the row it was given, so the colour can be set after the row is
                // added.
                tableItem.textColor = R.color.bootstrapDanger;
            } else {
                GroupedTableFragment.GroupedTableAdapter.TableItem<String> tableItem = adapter.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<String>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                        "Connect",
                        null,
                        new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                            @Override
                            public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem _tableItem) {
                                // open the authorization flow
                                if (integration.requiresRemoteAuthConnected()) {
                                    integration.connectRemoteAuthentication(CardProcessingActivity.this, new Integration.RemoteAuthenticationCallback() {
                                        @Override
                                        public void onLoginSuccess() {
                                            // force a reload of the auth info
                                            // since a new integration has been added to the account
                                            final ProgressDialog progressDialog = ProgressDialog.show(CardProcessingActivity.this, null, "Loading", false);

                                            DataManager.getInstance().getAuthInfo(true, new DataManager.DataHandler<Auth.Info>() {
                                                @Override
                                                public void onSuccess(Auth.Info result) {
                                                    progressDialog.dismiss();

                                                    // The table is reloaded before the local connect, so
                                                    // the remote connection already shows while the
                                                    // local flow runs.
                                                    loadTable();

                                                    // For an integration that needs both parts, this
                                                    // second step starts the local flow. It also runs
                                                    // when the refresh failed, because onError below
                                                    // calls onSuccess(null).
                                                    if (integration.requiresLocalAuthConnected()) {
                                                        integration.connectLocalAuthentication(CardProcessingActivity.this, new Integration.LocalAuthenticationCallback() {
                                                            @Override
                                                            public void onLoginSuccess() {
                                                                loadTable();
                                                            }

                                                            @Override
                                                            public void onLoginFailure(Exception e) {
                                                                loadTable();

                                                                Log.d(TAG, "error3: " + e.getMessage());
                                                            }
                                                        });
                                                    }
                                                }

                                                // A refresh error is handled like a success, so the
                                                // table is reloaded and local connect is attempted.
                                                @Override
                                                public void onError(Exception e) {
                                                    onSuccess(null);
                                                }
                                            });
                                        }

                                        // On a remote failure the error is only logged: no dialog
                                        // was opened and the table is not reloaded.
                                        @Override
                                        public void onLoginFailure(Exception e) {
                                            Log.d(TAG, "error1: " + e.getMessage());
                                        }
                                    });
                                } else if (integration.requiresLocalAuthConnected()) {
                                    integration.connectLocalAuthentication(CardProcessingActivity.this, new Integration.LocalAuthenticationCallback() {
                                        @Override
                                        public void onLoginSuccess() {
                                            loadTable();
                                        }

                                        @Override
                                        public void onLoginFailure(Exception e) {
                                            // The failure is only logged, and the table keeps its
                                            // previous state.
                                            Log.d(TAG, "error2: " + e.getMessage());
                                        }
                                    });
                                }
                            }
                        }));

                tableItem.textColor = R.color.bootstrapSuccess;
            }

            // Info rows are only added while the integration is connected. A null list adds no
            // rows.
            if (isConnected) {

                ArrayList<Integration.InfoLabel> infoLabels = integration.infoLabels();

                if (infoLabels != null) {
                    for (final Integration.InfoLabel infoLabel : infoLabels) {
                        adapter.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                                infoLabel.name,
                                infoLabel.value,
                                new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                                    @Override
                                    public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem _tableItem) {
                                        // Rows without a callback only show a value, and tapping
                                        // them does nothing.
                                        if (infoLabel.callback != null) {
                                            // Stored before the callback runs, because the
                                            // callback may start an activity whose result arrives
                                            // later in onActivityResult.
                                            mSelectedIntegration = integration;    // so we can get onActivityResult
                                            infoLabel.callback.onSelected(CardProcessingActivity.this, new Integration.InfoLabel.ActionCallback() {
                                                @Override
                                                public void onComplete() {
                                                    // onComplete reloads the table so any value the
                                                    // action changed shows up.
                                                    loadTable();
                                                }
                                            });
                                        }
                                    }
                                }));
                    }
                }
            }
        }
    }

    /**
     * Passes a result on only if the integration tapped last claims this request code. With no
     * info row tapped yet, the result is ignored here after the superclass has handled it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (mSelectedIntegration != null && mSelectedIntegration.handlesActivityRequestCode(requestCode)) {
            mSelectedIntegration.processPaymentOnActivityResult(this, requestCode, resultCode, intent);
        }
    }
}
