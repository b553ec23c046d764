/*
 * Builds and drives the app's navigation drawer: a list of section rows, a header with the
 * location name, plan label and logo, and buttons for alerts and updates. loadTable fills the
 * adapter and a parallel list of tab identifiers, so a tab id can be turned back into a row
 * position by selectTab. Auth info is shown from the cached copy at once and again after each
 * refresh, and every showInfo call rebuilds the rows, because which rows appear depends on the
 * logged-in employee's permissions. The host activity must call setUp before the drawer can open,
 * close or report its state, and the selected position survives recreation through the saved
 * instance state.
 */
package com.torrovik.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.model.PreFilledForm;
import com.melvinia.beacon.ui.BeaconActivity;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.alert.AlertsActivity;
import com.torrovik.manager.booking.BookingsActivity;
import com.torrovik.manager.customer.CustomerListActivity;
import com.torrovik.manager.manage.SettingListActivity;
import com.torrovik.manager.manage.report.ReportListActivity;
import com.torrovik.manager.roster.RosterActivity;
import com.torrovik.manager.sale.SaleListActivity;
import com.torrovik.manager.service.Alert;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.torrovik.manager.service.Updates;
import com.torrovik.manager.smartimage.SmartImageView;
import com.torrovik.manager.smartimage.WebImage;
import com.torrovik.manager.updates.UpdatesActivity;

import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends BaseFragment {
    private static final String TAG = "Torrovik::" + NavigationDrawerFragment.class.getSimpleName();

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Shared preference tracking whether the user has manually opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * A pointer to the current callbacks instance.
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Both stay null until setUp runs, which is why isDrawerOpen and selectItem check
     * mDrawerLayout first.
     */
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    /**
     * Set in onCreateView, so loadTable and onStart expect the view to exist before they run.
     */
    private GroupedTableListView mDrawerListView;
    
    private TextView mLocationTitle;
    private TextView mPlanInfo;
    private SmartImageView mLogoImage;
    private Button mAlertsButton;
    private Button mUpdatesButton;

    /**
     * Persisted in shared preferences once the user opens the drawer, so the drawer only opens by
     * itself until that first manual open.
     */
    private boolean mUserLearnedDrawer;
    /**
     * True only when onCreate received saved state, and setUp then skips the automatic open so a
     * restored screen keeps its drawer state.
     */
    private boolean mFromSavedInstanceState;
    
    /**
     * Holds tab identifiers in the same order as the first drawer rows, so an identifier's index
     * here is also its adapter position.
     */
    private ArrayList tabIdentifierArray = new ArrayList();
    /**
     * Adapter position of the highlighted row, re-applied after every rebuild and on each start.
     */
    private int mCurrentSelectedPosition = 0;

    private ArrayList<Alert> alerts;
    
    private GroupedTableAdapter mAdapter;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false, so on a fresh install the drawer opens by itself in setUp.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);
        
        // On recreation the stored position replaces the default 0 so the same row is highlighted
        // again.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        // Gives the field a value before the view exists; onCreateView replaces it with the list
        // view's own adapter.
        mAdapter = new GroupedTableAdapter();

        // Keyed to this fragment as the target so onDestroy can remove it; each posted change
        // refreshes auth info, which in turn rebuilds the rows through showInfo.
        NotificationCenter.getInstance().addObserver("DidChangeNotification", new NotificationCenter.TargetCallback(this) {
            @Override
            public void notificationPosted(Object object) {
                // reloading the auth info also rebuilds the tab array
                loadAuthInfo(true);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops later notifications from calling into a destroyed fragment
        // whose views are gone.
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mDrawerListView = (GroupedTableListView) v.findViewById(R.id.list);

        mDrawerListView.setBackgroundColor(GraphicsUtils.getColor(R.color.TorrovikBlue));

        // The adapter used from here on is the one owned by the list view, so loadTable fills the
        // rows that are actually drawn.
        mAdapter = mDrawerListView.getTableAdapter();
        mAdapter.background = 1;
        mDrawerListView.setAdapter(mAdapter);

        // Highlights the saved row; position 0 is the first row when nothing was restored.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        mDrawerListView.setDrawSelectorOnTop(true);

        mLocationTitle = (TextView) v.findViewById(R.id.location_title);
        mPlanInfo = (TextView) v.findViewById(R.id.plan_info);
        mLogoImage = (SmartImageView) v.findViewById(R.id.logo_image);

        mAlertsButton = (Button) v.findViewById(R.id.alerts_button);
        mAlertsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), AlertsActivity.class);
                startActivity(intent);
            }
        });

        mUpdatesButton = (Button) v.findViewById(R.id.updates_button);
        mUpdatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), UpdatesActivity.class);
                startActivity(intent);
            }
        });

        // Builds the rows at once from any cached auth info, before onStart refreshes it.
        loadTable();

        return v;
    }


    // hmac

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Computes an HMAC-SHA256 of data under key, both encoded as UTF-8, and returns it as
     * uppercase hex. A null key or data throws from getBytes, and the contact handler catches that
     * and opens the help screen without a signature.
     */
    public static String hmac(String key, String data) throws Exception {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
        sha256_HMAC.init(secret_key);

        return bytesToHex(sha256_HMAC.doFinal(data.getBytes("UTF-8")));
    }

    /**
     * Turns each byte into two hex digits, so the result is always twice the input length; a
     * 32-byte SHA-256 MAC gives 64 characters.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF makes negative bytes unsigned: byte -89 becomes 167, whose high
            // nibble 10 maps to 'A' and low nibble 7 maps to '7', giving "A7".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    // end hmac



    public void loadTable() {
        // Both lists are emptied together so repeated rebuilds don't duplicate rows and tab
        // positions stay aligned with adapter positions.
        mAdapter.removeAllItems();
        tabIdentifierArray.clear();

        // A null auth info or a null employee (an owner login) shows every permission-gated row;
        // an employee sees only the rows their flags allow.
        Auth.Info authInfo = DataManager.getInstance().getAuthInfo();

        // bookings
        mAdapter.addItem(new GroupedTableAdapter.NavigationItem("Bookings", "", new GroupedTableAdapter.TableItemHandler() {
            @Override
            public void onSelected(GroupedTableAdapter.TableItem tableItem) {
                startActivityForClass(BookingsActivity.class);
            }
        }));
        tabIdentifierArray.add(NavigationActivity.TAB_BOOKINGS);

        // sales
        if (authInfo == null || authInfo.employee == null || authInfo.employee.allowOrders) {
            // Each gated row adds its tab identifier right after its adapter item. For an employee
            // with orders off but customers and reporting on, the tabs become Bookings 0,
            // Customers 1, Roster 2, Reporting 3.
            mAdapter.addItem(new GroupedTableAdapter.NavigationItem("Sales", "", new GroupedTableAdapter.TableItemHandler() {
                @Override
                public void onSelected(GroupedTableAdapter.TableItem tableItem) {
                    startActivityForClass(SaleListActivity.class);
                }
            }));
            tabIdentifierArray.add(NavigationActivity.TAB_SALES);
        }

        // customers
        if (authInfo == null || authInfo.employee == null || authInfo.employee.allowCustomer) {
            mAdapter.addItem(new GroupedTableAdapter.NavigationItem("Customers", "", new GroupedTableAdapter.TableItemHandler() {
                @Override
                public void onSelected(GroupedTableAdapter.TableItem tableItem) {
                    startActivityForClass(CustomerListActivity.class);
                }
            }));
            tabIdentifierArray.add(NavigationActivity.TAB_CUSTOMERS);
        }

        // roster
            mAdapter.addItem(new GroupedTableAdapter.NavigationItem("Roster", "", new GroupedTableAdapter.TableItemHandler() {
                @Override
                public void onSelected(GroupedTableAdapter.TableItem tableItem) {
                    startActivityForClass(RosterActivity.class);
                }
            }));
            // Roster is added for every login, like Bookings.
            tabIdentifierArray.add(NavigationActivity.TAB_ROSTER);

        // reporting
        if (authInfo == null || authInfo.employee == null || authInfo.employee.allowReporting) {
            mAdapter.addItem(new GroupedTableAdapter.NavigationItem("Reporting", "", new GroupedTableAdapter.TableItemHandler() {
                @Override
                public void onSelected(GroupedTableAdapter.TableItem tableItem) {
                    startActivityForClass(ReportListActivity.class);
                }
            }));
            tabIdentifierArray.add(NavigationActivity.TAB_REPORTING);
        }

        // manage
        if (authInfo == null || authInfo.employee == null) {
            // Manage is offered only when no employee is logged in, whatever the employee flags
            // say.
            mAdapter.addItem(new GroupedTableAdapter.NavigationItem("Manage", "", new GroupedTableAdapter.TableItemHandler() {
                @Override
                public void onSelected(GroupedTableAdapter.TableItem tableItem) {
                    startActivityForClass(SettingListActivity.class);
                }
            }));
            tabIdentifierArray.add(NavigationActivity.TAB_MANAGE);
        }

        // separator
        mAdapter.addItem(new GroupedTableAdapter.SeparatorItem());

        // The contact row and the rows after it have no tab identifiers, so selectTab can never
        // reach them.
        Auth.Info info = DataManager.getInstance().getAuthInfo();
        
        // contact
        if (info == null || info.employee == null) {

            // Shown only to non-employee logins; the handler reads auth info again when tapped, so
            // it uses the data current at that moment.
            mAdapter.addItem(new GroupedTableAdapter.NavigationItem("Contact Torrovik", "", new GroupedTableAdapter.TableItemHandler() {
                @Override
                public void onSelected(GroupedTableAdapter.TableItem tableItem) {

                    Auth.Info info = DataManager.getInstance().getAuthInfo();

                    String locationID = null;
                    String email = null;
                    String name = null;
                    String loginType = null;
                    String hmac = null;

                    if (info != null) {
                        // Everything stays null when there is no auth info; the location ID is
                        // taken from the location object for both login types.
                        locationID = info.location.idLocation.toString();
                    }

                    if (info != null) {
                        if (info.employee != null) {
                            loginType = "employee";
                            email = info.employee.email;
                            name = info.employee.displayName;
                        }
                        else {
                            loginType = "manager";
                            email = info.location.email;
                            name = info.location.firstName + " " + info.location.lastName;
                        }
                    }

                    // Device and OS strings are sent to the help SDK as an attribute, together
                    // with the login type and location ID.
                    String deviceInfo = Build.MANUFACTURER + " " + Build.PRODUCT + " (" + Build.MODEL + ")";
                    String osversion = Build.VERSION.RELEASE;

                    // Identifies a user
                    Beacon.login(email, name);

                    // Adds attributes
                    Beacon.addAttributeWithKey("Login type", loginType);
                    Beacon.addAttributeWithKey("Location ID", locationID);
                    Beacon.addAttributeWithKey("App", "Android 3.8.0 (78) on " + deviceInfo + " running OS: " + osversion);

                    Beacon.addPreFilledForm(new PreFilledForm(name, "", "", new HashMap<String, String>()));

                    Log.d(TAG, "email: " + email);
                    Log.d(TAG, "name: " + name);
                    Log.d(TAG, "loginType: " + loginType);
                    Log.d(TAG, "locationID: " + locationID);
                    Log.d(TAG, "info: Android 3.8.0 (78) on " + deviceInfo + " running " + osversion);

                    try {
                        // The email is signed and lowercased; a null email makes hmac throw, the
                        // exception is swallowed and hmac stays null.
                        hmac = hmac("BEACON_SECRET_KEY_PLACEHOLDER", email);
                        if (hmac != null) {
                            hmac = hmac.toLowerCase();
                        }
                    } catch (Exception e) {
                    }

                    // Opening the beacon, in secure mode when a signature is available
                    if (hmac != null) {
                        // A signature selects the secure open; without one the help screen opens
                        // in the normal mode.
                        BeaconActivity.openInSecureMode(getActivity(), hmac);
                    }
                    else {
                        BeaconActivity.open(getActivity());
                    }
                }
            }));
        }

        // user manual
        mAdapter.addItem(new GroupedTableAdapter.NavigationItem("User Manual", "", new GroupedTableAdapter.TableItemHandler() {
            @Override
            public void onSelected(GroupedTableAdapter.TableItem tableItem) {
                // Opens the web app at the manual path for this platform through an intent that
                // Auth builds.
                startActivity(Auth.intentForOpenWebAppWithUrl("/location/manual/android"));
            }
        }));
        
        // open mobile
        mAdapter.addItem(new GroupedTableAdapter.NavigationItem("Open web app", "", new GroupedTableAdapter.TableItemHandler() {
            @Override
            public void onSelected(GroupedTableAdapter.TableItem tableItem) {
                // A null path asks Auth for an intent that opens the web app without a specific
                // page.
                startActivity(Auth.intentForOpenWebAppWithUrl(null));
            }
        }));

        // separator
        mAdapter.addItem(new GroupedTableAdapter.SeparatorItem());

        // logout
        mAdapter.addItem(new GroupedTableAdapter.NavigationItem("Logout", "", new GroupedTableAdapter.TableItemHandler() {
            @Override
            public void onSelected(GroupedTableAdapter.TableItem tableItem) {

                // Logout asks for confirmation first; Cancel only dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("Logout");
                builder.setMessage("Are you sure?");

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton("Yes, Logout", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // All logout work is left to Auth; this fragment does not rebuild its rows
                        // or clear its state here.
                        Auth.logout();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }));

        // Rebuilding the adapter drops the check state, so the saved position is highlighted
        // again.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
    }
    
    
    public void startActivityForClass(Class activityClass) {
        // Reorder-to-front brings an existing instance of the target activity to the top instead
        // of stacking a new one, so moving between sections doesn't pile up screens.
        Intent intent = new Intent(getActivity(), activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("overridePendingTransition", true);
        startActivity(intent);
        // Passing 0 for both animations removes the switch transition on top of the no-animation
        // flag.
        getActivity().overridePendingTransition(0, 0); // turn pending transition to none
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each return to the foreground refreshes auth info, alert counts and news counts, then
        // restores the highlight in case a rebuild cleared it.
        loadAuthInfo(true);
        loadAlerts();
        loadNewsCount();

        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
    }
    
    public void loadAlerts() {
        
        Alert alert = new Alert();
        alert.counts(new ServiceTaskResponseHandler<ServiceGetResponse<Alert.Counts>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Alert.Counts> handlerResponse) {
                // The alerts button shows only when there is at least one alert; unread alerts
                // switch it to the warning color with a count, so 3 unread reads "Alerts (3)".
                if (handlerResponse != null && handlerResponse.item != null && handlerResponse.item.total > 0) {
                    mAlertsButton.setVisibility(View.VISIBLE);
                    if (handlerResponse.item.unread > 0) {
                        mAlertsButton.setBackgroundColor(GraphicsUtils.getColor(R.color.bootstrapWarning));
                        mAlertsButton.setText("Alerts (" + handlerResponse.item.unread + ")");
                    }
                    else {
                        mAlertsButton.setBackgroundColor(GraphicsUtils.getColor(R.color.bootstrapSuccess));
                        mAlertsButton.setText("Alerts");
                    }
                }
                else 
                {
                    // A null response or a zero total hides the button and removes it from the
                    // layout.
                    mAlertsButton.setVisibility(View.GONE);
                }
            }

            // Errors are ignored, so the button keeps whatever state it had before.
            @Override
            public void onError(Exception exception) {
            }
        });
    }

    public void loadNewsCount() {
        Updates updates = new Updates();
        updates.newsCount(new ServiceTaskResponseHandler<ServiceGetResponse<Updates.NewsCount>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Updates.NewsCount> handlerResponse) {
                Log.d(TAG, "item: " + (handlerResponse != null ? String.valueOf(handlerResponse.item) : null));
                if (handlerResponse != null && handlerResponse.item != null) {
                    // Unlike alerts, the updates button shows whenever a count object arrives,
                    // even at zero; a count of 2 reads "Updates (2)", and both branches use the
                    // success color.
                    mUpdatesButton.setVisibility(View.VISIBLE);
                    if (handlerResponse.item.count > 0) {
                        mUpdatesButton.setBackgroundColor(GraphicsUtils.getColor(R.color.bootstrapSuccess));
                        mUpdatesButton.setText("Updates (" + handlerResponse.item.count + ")");
                    }
                    else {
                        mUpdatesButton.setBackgroundColor(GraphicsUtils.getColor(R.color.bootstrapSuccess));
                        mUpdatesButton.setText("Updates");
                    }
                }
                else
                {
                    mUpdatesButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Exception exception) {
            }
        });
    
    }
    
    
    public void loadAuthInfo(boolean refresh) {
        // Showing the cached info first fills the header at once; the request below then replaces
        // it with fresh data.
        Auth.Info info = DataManager.getInstance().getAuthInfo();
        if (info != null) {
            showInfo(info);
        }
        
        // With refresh true the data manager is asked for fresh data; failures go to the shared
        // service error handler with this fragment's activity.
        DataManager.getInstance().getAuthInfo(refresh, new DataManager.DataHandler<Auth.Info>() {
            @Override
            public void onSuccess(Auth.Info info) {
                showInfo(info);
            }

            @Override
            public void onError(Exception exception) {
                ServiceException.handle(TAG, getActivity(), exception);
            }
        });
    }
    
    public void showInfo(Auth.Info info) {

        // Without info or a location there is nothing to show, so the header and rows keep their
        // previous contents.
        if (info == null) {
            return;
        }
        
        if (info.location == null) {
            return;
        }

        // Employees see their display name followed by the location title in parentheses; other
        // logins see only the title.
        if (info != null && info.employee != null) {
            mLocationTitle.setText(info.employee.displayName + " (" + info.location.title + ")");
        }
        else {
            mLocationTitle.setText(info.location.title);
        }
        
        if (info.location.images != null && info.location.images.medium != null) {
            mLogoImage.setImage(new WebImage(info.location.images.medium));
        }

        mPlanInfo.setText(info.plan.infoLabel);

        // Rebuilding here applies permission changes from the new auth info to the rows.
        loadTable();
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied the layout, so it is safe to call before the drawer
        // exists.
        return (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView));
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param toolbar      The Toolbar of the activity.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Must run after the activity's layout holds this fragment, since the container view is
        // looked up by id in the activity.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                toolbar,
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can close after this fragment is detached, when getActivity would be
                // null, so the menu refresh is skipped then.
                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    // apply writes the learned flag without blocking the UI thread; the field is
                    // set first so later opens skip this block.
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            // Opening only on a fresh start keeps a recreated screen from forcing the drawer open
            // again.
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posting delays the sync until after the layout pass and state restore, so the
                // toggle icon matches whether the drawer is open or closed.
                mDrawerToggle.syncState();
            }
        });

        // Routes drawer open and close events to the toggle, which runs the overridden callbacks
        // above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    // special magic here, we send in an identfier and select the item in the array
    //  that contains that tab identifier
    public void selectTab(int tab) {

        // The int is autoboxed to Integer and matched with equals; identifiers of hidden rows are
        // absent, so selecting them does nothing.
        if (this.tabIdentifierArray.contains(tab)) {
            // Because tab rows come first and in the same order in both lists, this index is the
            // adapter position, for example Roster at 2 when Sales is hidden.
            int tabIndex = this.tabIdentifierArray.indexOf(tab);

            selectItem(tabIndex, false);
        }
    }

    public void selectItem(int position, boolean actionPerformed) {
        // The position is stored even before the view exists, so onCreateView and onStart can
        // apply it later.
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (actionPerformed) {

            // Only an action selection runs the row's handler; items that are null or have no
            // handler are skipped, and selectTab passes false so it only highlights and closes.
            GroupedTableAdapter.TableItem item = mAdapter.getItem(position);
            if (item != null && item.handler != null)
                item.handler.onSelected(item);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so no callbacks object outlives the attached activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, which also marks the fragment as restored so the drawer won't
        // auto-open.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the
     * current screen.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        // Assumes the host is an AppCompatActivity; any other host makes this cast throw.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
