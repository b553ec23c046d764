/*
 * Keeps one in-memory cache of service data lists, keyed by strings such as "customers",
 * "services", "products" and "employees", together with the time each key was last fetched, and
 * saves both to the app's private file "data" through background AsyncTasks. Each get method
 * either hands back the cached list or fetches from the service, merges the response through
 * updateExistingData and then passes the cached list to the caller's handler.
 * loadSavedDataInBackground should run before the getters so they see the saved cache, and
 * clearAllCachedData wipes the file and all state. getMulti starts several getters at once and
 * reports only when every requested result has arrived.
 */
package com.torrovik.manager.service;

import android.os.AsyncTask;
import android.util.Log;

import com.torrovik.manager.MyApplication;
import com.torrovik.manager.NotificationCenter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DataManager {
  public static String TAG = "DataManager";
  /**
   * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
   */
  private static DataManager ourInstance = new DataManager();
  /**
   * Per-key adapters that tie a cached list to NotificationCenter; only getCustomers fills this
   * map, and clearAllCachedData replaces it with an empty one.
   */
  private HashMap<String, ServiceModel.NotificationAdapter> mNotificationAdapters = new HashMap<>();

  public static DataManager getInstance() {
    return ourInstance;
  }

  private DataManager() {

  }

  /**
   * Holds every cached value and timestamp; all the get and set helpers below go through this
   * field, so replacing it on load or clear replaces the whole cache at once.
   */
  private DataContainer mDataContainer = new DataContainer();

  public void loadSavedDataInBackground(final Runnable completion) {
    AsyncTask<Void, Void, Void> loadSavedDataTask = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        Log.v(TAG, "Reading cached data.");
        try {
          // readFromFile catches its own errors and returns null, so a missing or unreadable file
          // reaches the null check below rather than this catch.
          mDataContainer = new DataContainer().readFromFile("data");
        } catch (Exception e) {
          Log.v(TAG, "Error reading cached data: " + e.toString());
        }
        // Makes sure the field is never left null after loading, so later getData calls can
        // dereference it.
        if (mDataContainer == null) {
          Log.v(TAG, "Data cache empty after read.");
          mDataContainer = new DataContainer();
        } else {
          Log.v(TAG, "Data cache read successful.");
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void token) {
        if (completion != null) {
          completion.run();
        }
      }
    };

    loadSavedDataTask.execute();
  }

  public void saveInBackground(final Runnable completion) {
    AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        Log.v(TAG, "Writing cached data.");
        try {
          // Serialises the current container; failures are logged inside writeToFile, and
          // completion still runs afterwards whatever the outcome.
          mDataContainer.writeToFile("data");
        } catch (Exception e) {
          Log.v(TAG, "Error writing cached data: " + e.toString());
        }
        Log.v(TAG, "End Writing cached data.");
        return null;
      }

      @Override
      protected void onPostExecute(Void token) {
        if (completion != null) {
          completion.run();
        }
      }
    };

    saveTask.execute();
  }

  /**
   * Resets synchronously the saved file, the cache, the adapters and the cached auth info, so the
   * next call to each getter goes to the network.
   */
  public void clearAllCachedData() {
    MyApplication.getMyApplicationContext().deleteFile("data");
    mDataContainer = new DataContainer();
    mNotificationAdapters = new HashMap<>();
    mAuthInfo = null;
  }

  /**
   * When reloadAll is true a fetch is forced and a null date is passed, so the service returns the
   * full list; otherwise the stored timestamp is sent so that only changes come back. Per-page
   * progress is passed to the handler while the multi-page fetch runs.
   */
  public void getCustomers(final DataMultiPartHandler<ArrayList<Customer>> handler, Boolean reloadAll) {
    if (reloadAll || shouldLoadFromNetwork("customers")) {
      new Customer().listAll(reloadAll ? null : getLastAccessedDate("customers"), new ServiceTaskMultiResponseHandler<ServiceMultiListResponse<Customer>>() {
        @Override
        public void onProgress(Double progress, Integer page, Integer pages) {
          handler.onProgress(progress, page, pages);
        }

        @Override
        public void onTaskCompleted(ServiceMultiListResponse<Customer> responseItems) {
          updateExistingData("customers", responseItems.getAllItems(), responseItems.getAllDeletedItems(), responseItems.getFirstResponse());

          // After the merge, the cached customers list itself is registered with a notification
          // adapter, so later notifications act on that same list instance.
          mNotificationAdapters.put("customers", new ServiceModel.NotificationAdapter(NotificationCenter.getInstance(), Customer.class, (ArrayList<Customer>)getData("customers"), null));

          handler.onSuccess((ArrayList<Customer>) getData("customers"));
        }

        @Override
        public void onError(Exception e) {
          handler.onError(e);
        }
      });
    } else {
      handler.onSuccess((ArrayList<Customer>) getData("customers"));
    }
  }

  public void getServices(final DataHandler<ArrayList<Service.Categorised>> handler) {
    if (shouldLoadFromNetwork("services")) {
      new Service().categorised(getLastAccessedDate("services"), new ServiceTaskResponseHandler<ServiceListResponse<Service.Categorised>>() {
        @Override
        public void onTaskCompleted(ServiceListResponse<Service.Categorised> response) {
          updateExistingData("services", response.items, response.deleted, response);
          handler.onSuccess((ArrayList<Service.Categorised>) getData("services"));
        }

        @Override
        public void onError(Exception e) {
          handler.onError(e);
        }
      });
    } else {
      handler.onSuccess((ArrayList<Service.Categorised>) getData("services"));
    }
  }

  /**
   * True when nothing is cached for the key or when a fetch timestamp is stored; false only when
   * data exists without a timestamp, in which case the cached list is returned with no request.
   */
  private Boolean shouldLoadFromNetwork(String key) {
    return getData(key) == null || (getData(key) != null && getLastAccessedDate(key) != null);
  }

  /**
   * Null when the key was never fetched or after a clear; callers pass it on as the since-date of
   * an incremental request.
   */
  private Date getLastAccessedDate(String key) { return mDataContainer.lastAccessed.get(key); }

  private void setLastAccessedDate(String key, Date date) {
    mDataContainer.lastAccessed.put(key, date);
  }

  /**
   * Stored in the same data map as the lists, so it is saved and cleared along with them.
   */
  public Integer getSavedDataAppVersion() {
    return (Integer)getData("savedDataAppVersion");
  }

  public void setSavedDataAppVersion(Integer applicationVersion) {
    setData("savedDataAppVersion", applicationVersion);
  }

  private Object getData(String key) {
    return mDataContainer.data.get(key);
  }

  private void setData(String key, Object data) {
    mDataContainer.data.put(key, data);
  }

  /**
   * Merges a service response into the cached list for key according to its HTTP status: 304 keeps
   * everything as it is, 206 applies changes in place, and any other status replaces the list. The
   * 206 and replace paths both record response.timestamp for the next incremental request.
   */
  private void updateExistingData(String key, ArrayList newItems, ArrayList<Integer> deletedIds, ServiceListResponse response) {
    ArrayList items;

    ArrayList currentData = (ArrayList) getData(key);
    if (currentData != null) {
      // Not modified: neither the list nor the timestamp changes.
      if (response.statusCode == 304) {
        Log.d(TAG, "304");
        // do nothing
      } else if (response.statusCode == 206) {
        Log.d(TAG, "206");
        // items is the cached list object itself, so changes made to it need no setData call.
        items = (ArrayList)getData(key);

        // check for existing items that need updating
        for (Object item : newItems) {
          // Matching uses equals, so an item already present is replaced at its old position and
          // new ones are appended; for example cached [A,B] with newItems [B',C], where B' equals
          // B, becomes [A,B',C].
          if (items.contains(item)) {
            items.set(items.indexOf(item), item);
          } else {
            items.add(item);
          }
        }

        // Items whose object ID equals a deleted id are gathered first and removed afterwards, so
        // the list is not changed while it is being iterated.
        if (deletedIds != null) {
          for (Integer id : deletedIds) {
            ArrayList<Object> itemsToDelete = new ArrayList<>();
            for (ServiceObject item : (ArrayList<ServiceObject>) items) {
              if (item.getObjectID().equals(id)) {
                itemsToDelete.add(item);
              }
            }
            items.removeAll(itemsToDelete);
          }
        }

        // This branch changes only memory and schedules no save of its own.
        setLastAccessedDate(key, response.timestamp);
      } else {
        // full data received, any existing data should be ignored
        Log.d(TAG, "nope");
        // Any other status means a full list, which replaces the cached one and is then saved to
        // disk in the background.
        setData(key, newItems);
        setLastAccessedDate(key, response.timestamp);
        saveInBackground(null);
      }
    } else {
      // With nothing cached yet, the response is taken as the full list whatever its status.
      Log.d(TAG, "nope2");
      // full data received, any existing data should be ignored
      setData(key, newItems);
      setLastAccessedDate(key, response.timestamp);
      saveInBackground(null);
    }
  }

  public void getEmployees(final DataHandler<ArrayList<Employee>> handler) {
    if (shouldLoadFromNetwork("employees")) {
      new Employee().list(getLastAccessedDate("employees"), new ServiceTaskResponseHandler<ServiceListResponse<Employee>>() {
        @Override
        public void onTaskCompleted(ServiceListResponse<Employee> response) {
          updateExistingData("employees", response.items, response.deleted, response);
          handler.onSuccess((ArrayList<Employee>) getData("employees"));
        }

        @Override
        public void onError(Exception e) {
          handler.onError(e);
        }
      });
    } else {
      handler.onSuccess((ArrayList<Employee>) getData("employees"));
    }
  }

  public void getProducts(final DataHandler<ArrayList<Product.Categorised>> handler) {
    if (shouldLoadFromNetwork("products")) {
      new Product().categorised(getLastAccessedDate("products"), new ServiceTaskResponseHandler<ServiceListResponse<Product.Categorised>>() {
        @Override
        public void onTaskCompleted(ServiceListResponse<Product.Categorised> response) {
          updateExistingData("products", response.items, response.deleted, response);
          handler.onSuccess((ArrayList<Product.Categorised>) getData("products"));
        }

        @Override
        public void onError(Exception e) {
          handler.onError(e);
        }
      });
    } else {
      handler.onSuccess((ArrayList<Product.Categorised>) getData("products"));
    }
  }

  /**
   * Kept only in memory and not part of DataContainer, so it is not written to the file and starts
   * as null on each launch.
   */
  private Auth.Info mAuthInfo = null;

  public Auth.Info getAuthInfo() {
    return mAuthInfo;
  }

  public void getAuthInfo(DataHandler<Auth.Info> handler) {
    getAuthInfo(false, handler);
  }

  public void getAuthInfo(boolean forceRefresh, final DataHandler<Auth.Info> handler) {
    // Without a login the handler gets onError(null) straight away, so error handlers must accept
    // a null exception.
    if (!Auth.isLoggedIn()) {
      handler.onError(null);
      return;
    }

    // Fetches when forced or when nothing is cached; the fetched item replaces the cached value
    // before the handler is called.
    if (forceRefresh || mAuthInfo == null) {
      new Auth().info(new ServiceTaskResponseHandler<ServiceGetResponse<Auth.Info>>() {
        @Override
        public void onTaskCompleted(ServiceGetResponse<Auth.Info> response) {
          mAuthInfo = (Auth.Info)response.item;
          handler.onSuccess(mAuthInfo);
        }

        @Override
        public void onError(Exception e) {
          handler.onError(e);
        }
      });
    } else {
      handler.onSuccess(mAuthInfo);
    }
  }

  public interface DataHandler<ResponseType1> {
    void onSuccess(ResponseType1 back);
    void onError(Exception e);
  }

  public interface DataMultiPartHandler<ResponseType1> {
    void onSuccess(ResponseType1 back);
    void onProgress(Double progress, Integer page, Integer pages);
    void onError(Exception e);
  }

  public interface MultiHandler {
    void onError(Exception e);
  }

  /**
   * Requests each named item with a shared result map and calls the handler's onSuccess once all
   * of them hold a non-null result, passing values in the order of items. handler must be the
   * MultiHandler type that matches items.length, from 1 to 5; for example {"services","authInfo"}
   * needs a MultiHandler2, called with the services list and then the auth info.
   */
  public void getMulti(final String[] items, final MultiHandler handler) {
    final HashMap<String, Object> returnMap = new HashMap<String, Object>();

    DataManager.DataHandler dataHandler;

    // Each item gets its own callback that captures the item name, so results land under the right
    // key in whatever order they arrive.
    for (final String item : items) {
      dataHandler = new DataHandler() {
        @Override
        public void onSuccess(Object response) {
          returnMap.put(item, response);

          boolean allLoaded = true;
          for (int i = 0; i < items.length; i++) {
            // A null result counts as not loaded, so a getter that answers with null never
            // triggers the final callback.
            if (returnMap.get(items[i]) == null) {
              allLoaded = false;
            }
          }

          if (allLoaded) {
            // Lengths outside 1 to 5 fall through the switch, and no success callback is made.
            switch (items.length) {
              case 1:
                ((MultiHandler1)handler).onSuccess(returnMap.get(items[0]));
                break;
              case 2:
                ((MultiHandler2) handler).onSuccess(returnMap.get(items[0]), returnMap.get(items[1]));
                break;
              case 3:
                ((MultiHandler3) handler).onSuccess(returnMap.get(items[0]), returnMap.get(items[1]), returnMap.get(items[2]));
                break;
              case 4:
                ((MultiHandler4) handler).onSuccess(returnMap.get(items[0]), returnMap.get(items[1]), returnMap.get(items[2]), returnMap.get(items[3]));
                break;
              case 5:
                ((MultiHandler5) handler).onSuccess(returnMap.get(items[0]), returnMap.get(items[1]), returnMap.get(items[2]), returnMap.get(items[3]), returnMap.get(items[4]));
                break;
            }
          }
        }

        @Override
        public void onError(Exception e) {
          // Each failing item reports on its own, so the handler may receive several onError
          // calls.
          handler.onError(e);
        }
      };

      // Only these four names start a load; for any other name nothing is stored under it, so the
      // all-loaded check cannot pass.
      switch (item) {
        case "services":
          getServices(dataHandler);
          break;
        case "products":
          getProducts(dataHandler);
          break;
        case "employees":
          getEmployees(dataHandler);
          break;
        case "authInfo":
          getAuthInfo(dataHandler);
          break;
      }
    }
  }

  public interface MultiHandler1<ResponseType1> extends MultiHandler {
    void onSuccess(ResponseType1 back1);
  }

  public interface MultiHandler2<ResponseType1, ResponseType2> extends MultiHandler {
    void onSuccess(ResponseType1 back1, ResponseType2 back2);
  }

  public interface MultiHandler3<ResponseType1, ResponseType2, ResponseType3> extends MultiHandler {
    void onSuccess(ResponseType1 back1, ResponseType2 back2, ResponseType3 back3);
  }

  public interface MultiHandler4<ResponseType1, ResponseType2, ResponseType3, ResponseType4> extends MultiHandler {
    void onSuccess(ResponseType1 back1, ResponseType2 back2, ResponseType3 back3, ResponseType4 back4);
  }

  public interface MultiHandler5<ResponseType1, ResponseType2, ResponseType3, ResponseType4, ResponseType5> extends MultiHandler {
    void onSuccess(ResponseType1 back1, ResponseType2 back2, ResponseType3 back3, ResponseType4 back4, ResponseType5 back5);
  }

  /**
   * Serialisable pair of maps: cached values by key, and the time each key was last fetched.
   */
  public class DataContainer implements Serializable {
    public HashMap<String, Object> data = new HashMap<>();
    public HashMap<String, Date> lastAccessed = new HashMap<>();

    /**
     * Custom serialisation writes data and then lastAccessed; readObject must read them in the
     * same order.
     */
    private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
      stream.writeObject(data);
      stream.writeObject(lastAccessed);
    }

    private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
      data = (HashMap<String, Object>) stream.readObject();
      lastAccessed = (HashMap<String, Date>) stream.readObject();
    }

    /**
     * Writes this container to the private file "data" with Java serialisation; errors are logged
     * rather than thrown, and the stream is closed again in finally.
     */
    public void writeToFile(String fileName) {
      FileOutputStream os = null;
      try {
        os = MyApplication.getMyApplicationContext().openFileOutput("data", MyApplication.getMyApplicationContext().MODE_PRIVATE);
        ObjectOutputStream oos = new ObjectOutputStream(os);
        oos.writeObject(this);
        oos.close();
        os.close();
      } catch (Exception e) {
        Log.v(TAG, "Error writing cached data: " + e.toString());
      } finally {
        if (os != null) {
          try {
            os.close();
          } catch (IOException e) {
          }
        }
      }
    }

    /**
     * Returns the deserialised container, or null on any failure because every exception is caught
     * without logging; loadSavedDataInBackground turns that null into an empty container.
     */
    public DataContainer readFromFile(String fileName) {
      DataContainer container = null;
      FileInputStream is = null;
      try {
        is = MyApplication.getMyApplicationContext().openFileInput(fileName);
        ObjectInputStream ois = new ObjectInputStream(is);
        container = (DataContainer) ois.readObject();
        ois.close();
        is.close();
      } catch (Exception e) {
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
          }
        }
      }
      return container;
    }
  }
}
