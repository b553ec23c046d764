package com.torrovik.manager.service;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.NotificationCenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * This class is used by the API to describe a model.
 * Any operations performed with this should have a Type associated with them
 * @see  com.torrovik.manager.service.ServiceObject
 */
public class ServiceModel extends ServiceObject {

    private static final String TAG = "Manager::" + ServiceModel.class.getSimpleName();
    /**
     * Created lazily by getExecutor and shared by every model class, so all pooled requests across
     * models compete for the same threads.
     */
    protected static Executor executor = null;

    /**
     * Excluded from jsonObject, so permissions are read from responses but never sent back on
     * save.
     */
    @ServiceObjectJsonIgnore
    public Permissions permissions;

    /**
     * The first call creates a fixed pool of three threads; later calls return that same pool, and
     * tasks beyond three wait in its queue until a thread frees up.
     */
    public static Executor getExecutor() {
        // allow up to 3 requests to be processed at the same time via a thread pool
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3);
        }
        return executor;
    }

    /**
     * Determine the name of the model in lowercase format
     * @return model name
     */
    public String getModelName() {
        // Only the first character is lowercased, e.g. a class named ClientNote gives
        // "clientNote". This becomes the last path segment of getModelBaseURL, so renaming a
        // subclass changes the endpoint it calls.
        String className = this.getClass().getSimpleName();
        return Character.toLowerCase(className.charAt(0)) + className.substring(1);
    }

    /**
     * Used to determine if the model has <b>not</b> been saved to the database
     * @return true/false is model saved/not saved
     */
    public Boolean isNewRecord() {
        // Any case where getObjectID returns null counts as new: no matching id field, a null id,
        // or an id of zero or below.
        return this.getObjectID() == null;
    }

    /**
     * Get the full API URL this API should be using
     * <p>
     * This will return the output of {@link #getApiHostURL(boolean)} with a value of {@code true}
     * @return  API host URL
     */
    public static String getApiHostURL() {
        return getApiHostURL(true);
    }

    /**
     * Get the full API URL this API should be using
     * @param useSsl --> whether or not HTTPS should be used
     * @return  API host URL
     */
    public static String getApiHostURL(boolean useSsl) {
        // Host only, with no trailing slash; getApiBaseURL appends a path that starts with "/".
        // The setting torrovik.apiHost (scheme, host and port) takes the place of the given host.
        String host = System.getProperty("torrovik.apiHost");
        return host != null ? host : (useSsl ? "https" : "http") + "://api.appointments.example";
    }

    /**
     * Get the full API URL including the REST location path
     * <p>
     * This will return the output of {@link #getApiBaseURL(boolean)} with a value of {@code true}
     * @return  API base URL
     */
    public static String getApiBaseURL() {
        return getApiBaseURL(true);
    }

    /**
     * Get the full API URL including the REST location path
     * @param useSsl -- > whether or not HTTPS should be used
     * @return  API base URL
     */
    public static String getApiBaseURL(boolean useSsl) {
        return getApiHostURL(useSsl) + "/api/rest/location";
    }

    /**
     * Get the full URL for the model to get API results from, using HTTPS
     * @return  model base URL
     */
    public String getModelBaseURL() {
        return getModelBaseURL(true);
    }

    /**
     * Get the full URL for the model from which to get API results from
     * @param useSsl -- > whether or not HTTPS should be used
     * @return  model base URL
     */
    public String getModelBaseURL(boolean useSsl) {
        return getApiBaseURL(useSsl) + "/v" + this.getModelApiVersion() + "/" + this.getModelName();
    }

    /**
     * Allow child models to describe which URL version they should call
     * @return  version (integer)
     */
    public Integer getModelApiVersion() {
        // Subclasses override this to move their endpoint to another /vN segment.
        return 1;
    }

    /**
     * Get the name of the notification to pass to the notification center for an added object
     * @return  name (string)
     */
    public String getAddedNotificationName() {
        // Built from the simple class name, e.g. Client gives "ClientAddedNotification".
        // NotificationAdapter derives the same names from a fresh instance, so overrides must not
        // depend on instance state.
        return this.getClass().getSimpleName() + "AddedNotification";
    }

    /**
     * Get the name of the notification to pass to the notification center for an updated object
     * @return  name (string)
     */
    public String getUpdatedNotificationName() {
        return this.getClass().getSimpleName() + "UpdatedNotification";
    }

    /**
     * Get the name of the notification to pass to the notification center for an deleted object
     * @return  name (string)
     */
    public String getDeletedNotificationName() {
        return this.getClass().getSimpleName() + "DeletedNotification";
    }

    /**
     * Get the name of the model to use for display purposes, ie UI names for various objects
     * <p>
     * By default this uses {@link #toString()}
     * @return  model display name (string)
     */
    public String getModelDisplayName() {
        return this.toString();
    }

    /**
     * Asynchronously list objects for whom you call this on
     * <p>
     * This call will return paginated results to the response handler passed in for items of
     * this particular type
     * @param responseHandler -- > task to perform when a response is provided
     */
    public <Type> void list (final ServiceTaskResponseHandler<ServiceListResponse<Type>> responseHandler) {
        // Starts at page 1 with no modified-since filter, on the shared pool.
        this.list(1, (Date) null, responseHandler);
    }

    /**
     * Asynchronously list objects for whom you call this on
     * <p>
     * This call will return paginated results to the response handler passed in for items of
     * this particular type
     * @param modifiedSince -- > specific date to filter results from
     * @param responseHandler -- > task to perform when a response is provided
     */
    public <Type> void list (final Date modifiedSince, final ServiceTaskResponseHandler<ServiceListResponse<Type>> responseHandler) {
        this.list(1, modifiedSince, responseHandler);
    }

    /**
     * Asynchronously list objects for whom you call this on
     * <p>
     * This call will return paginated results to the response handler passed in for items of
     * this particular type
     * @param page -- > page request to retrieve
     * @param modifiedSince -- > specific date to filter results from
     * @param responseHandler -- > task to perform when a response is provided
     */
    public <Type> void list (final Integer page, final Date modifiedSince, final ServiceTaskResponseHandler<ServiceListResponse<Type>> responseHandler) {
        // Defaults to running on the shared pool.
        this.list(page, modifiedSince, responseHandler, true);
    }

    /**
     * Asynchronously list objects for whom you call this on
     * <p>
     * This call will return paginated results to the response handler passed in for items of
     * this particular type
     * @param page -- > page request to retrieve
     * @param modifiedSince -- > specific date to filter results from
     * @param responseHandler -- > task to perform when a response is provided
     */
    @SuppressWarnings("unchecked")
    public <Type> void list (final Integer page, final Date modifiedSince, final ServiceTaskResponseHandler<ServiceListResponse<Type>> responseHandler, Boolean async) {
        // Captured so the response parser builds items of the runtime subclass rather than
        // ServiceModel.
        final Class objectClass = this.getClass();

        ServiceTask task = new ServiceTask<ServiceListResponse<Type>>(

            new ServiceTaskHandler<ServiceListResponse<Type>>() {
                // set the URL and type of HTTP method to perform
                public ServiceTask.HttpRequest getRequest () {
                    // The page number is appended as text, so a null page is sent as "page=null".
                    Auth.HttpGet request = new Auth.HttpGet(getModelBaseURL() + "?page=" + page);
                    // if a date was passed, add a header
                    if (modifiedSince != null) {
                        // The header is sent only when a date is given; without it the server
                        // receives no modified-since filter.
                        request.setHeader("if-modified-since", DateUtils.formatHTTPDate(modifiedSince));
                    }
                    return request;
                }
                // parse the results from the response and return the data
                public ServiceListResponse<Type> getResponse (final ServiceTask.HttpResponse response) {
                    // Any parse failure is swallowed and null is returned in place of a response.
                    try {
                        return new ServiceListResponse<Type>(response, objectClass);
                    }
                    catch (Exception e) {
                        return null;
                    }
                }
            },
        
            responseHandler
        );

        // if the method allows for async listing, run on the shared thread pool
        if (async) {
            // Runs on the three-thread pool shared with get, save, defaults and delete.
            task.executeOnExecutor(getExecutor(), new Void[0]);
        }
        // otherwise, perform a normal execution
        else {
            // Runs through the task's own execute instead of the shared pool; listAll takes this
            // path for every page.
            task.execute(new Void[0]);
        }
    }

    /**
     * List all the objects of a class
     * <p>
     * This call will return all results to the response handler passed in for items of
     * this particular type
     * @param responseHandler -- > task to perform when a response is provided
     */
    public <Type> void listAll (final ServiceTaskMultiResponseHandler<ServiceMultiListResponse<Type>> responseHandler) {
        this.listAll(null, responseHandler);
    }

    /**
     * List all the objects of a class
     * <p>
     * This call will return all results to the response handler passed in for items of
     * this particular type
     * @param modifiedSince -- > specific date to filter results from
     * @param responseHandler -- > task to perform when a response is provided
     */    
    public <Type> void listAll (final Date modifiedSince, final ServiceTaskMultiResponseHandler<ServiceMultiListResponse<Type>> responseHandler) {
        // Paging always starts at page 1, because pageCount is only known once the first response
        // arrives.
        final int pageNumber = 1;

        // Fetches page 1, then requests all remaining pages. Every response is appended to one
        // ServiceMultiListResponse in the order its callback runs.
        list(pageNumber, modifiedSince, new ServiceTaskResponseHandler<ServiceListResponse<Type>>() {
            public void onTaskCompleted (ServiceListResponse<Type> result) {
                // initialize a multipage list response
                final ServiceMultiListResponse<Type> multiListResponse = new ServiceMultiListResponse<Type>();
                // add the 1st page response
                multiListResponse.addResponse(result);
                
                // if no paging came back from initial request call response with multi item response
                if (result.paging == null) {
                    // A response without a paging block is treated as the complete set.
                    responseHandler.onTaskCompleted(multiListResponse);
                }
                else {
                    // report progress if possible
                    responseHandler.onProgress(
                        result.paging.getProgress(),
                        result.paging.limit * result.paging.page,
                        result.paging.itemCount
                    );

                    // if last page, report on task complete
                    if (result.paging.isLastPage()) {
                        // Completes with page 1 alone when the server marks it as the last page.
                        responseHandler.onTaskCompleted(multiListResponse);
                    }
                    // otherwise request each remaining page, not on the shared thread pool
                    else {
                        // Requests for pages 2 to pageCount are all issued here without waiting
                        // for one another; e.g. a pageCount of 4 issues requests for pages 2, 3
                        // and 4.
                        for (int i = 2; i <= result.paging.pageCount; i++) {
                            // use the model to fetch page i of the results, but not on the thread pool
                            list(i, modifiedSince, new ServiceTaskResponseHandler<ServiceListResponse<Type>>() {
                                public void onTaskCompleted (ServiceListResponse<Type> result) {
                                    // add this single response to the multi list response
                                    multiListResponse.addResponse(result);

                                    // A null or unpaged response is still added, but it reports no
                                    // progress and cannot complete the listing. Progress counts
                                    // limit times page as items seen, e.g. limit 50 on page 3
                                    // reports 150, even when itemCount is smaller.
                                    if (result != null && result.paging != null) {
                                        // report progress if possible
                                        responseHandler.onProgress(
                                            result.paging.getProgress(),
                                            result.paging.limit * result.paging.page,
                                            result.paging.itemCount
                                        );

                                        // if last page, report on task complete
                                        if (result.paging.isLastPage()) {
                                            // Completion is signalled by the response whose paging
                                            // reports the last page, not by counting how many
                                            // pages have arrived.
                                            responseHandler.onTaskCompleted(multiListResponse);
                                        }
                                    }
                                    
                                }
                                public void onError (Exception e) {
                                    // Each failing page forwards its own error, so the caller's
                                    // onError can run more than once for a single listAll.
                                    responseHandler.onError(e);
                                }
                            }, false);
                        }
                    }
                }
            }
            public void onError (Exception e) {
                responseHandler.onError(e);
            }
        }, false);
    }

    /**
     * Get an object from its ID, specifically making async calls
     * @param id -- > ID of model
     * @param responseHandler -- > task to perform when a response is provided
     */
    public <Type> void get (final Integer id, final ServiceTaskResponseHandler<ServiceGetResponse<Type>> responseHandler) {
        final Class objectClass = this.getClass();

        ServiceTask task = new ServiceTask<ServiceGetResponse<Type>>(

            new ServiceTaskHandler<ServiceGetResponse<Type>>() {
                public ServiceTask.HttpRequest getRequest () {
                    // Fetches a single object at /<id>.
                    return new Auth.HttpGet(getModelBaseURL() + "/" + id);
                }
                public ServiceGetResponse<Type> getResponse (final ServiceTask.HttpResponse response) {
                    try {
                        return new ServiceGetResponse<Type>(response, objectClass);
                    }
                    catch (Exception e) {
                        return null;
                    }
                }
            },
        
            new ServiceTaskResponseHandler<ServiceGetResponse<Type>>() {
                // Marks this instance saturated but does not copy the fetched fields into it;
                // saturate performs that copy.
                public void onTaskCompleted (ServiceGetResponse<Type> result) {
                    // since all information was fetched for this object
                    // also set that it was grabbed correctly
                    saturated = true;
                    responseHandler.onTaskCompleted(result);
                }
                public void onError (Exception e) {
                    responseHandler.onError(e);
                }
            }
        );

        task.executeOnExecutor(ServiceModel.getExecutor(), new Void[0]);
    }

    /**
     * Save a model based upon whether or not it preexists in the database
     * @param responseHandler -- > task to perform when a response is provided
     */
    public <Type> void save (final ServiceTaskResponseHandler<ServiceGetResponse<Type>> responseHandler) {
        final Class objectClass         = this.getClass();
        final Integer id                = this.getObjectID();
        // The id and new-record state are fixed at call time. They choose POST or PUT and the
        // notification name, even though isNewRecord changes once the saved fields are copied
        // back.
        final Boolean wasNewRecord      = this.isNewRecord();

        ServiceTask task = new ServiceTask<ServiceGetResponse<Type>>(

            new ServiceTaskHandler<ServiceGetResponse<Type>>() {
                public ServiceTask.HttpRequest getRequest () {
                    // if this model is a new record, we should create it
                    if (wasNewRecord) {
                        // New records are created with a POST to the collection URL, and existing
                        // ones with a PUT to /<id>. The body is jsonObject() as it stands when the
                        // request is built, not when save was called.
                        Auth.HttpPost request = new Auth.HttpPost(getModelBaseURL());
                        request.setHeader("Content-type", "application/json");
                        request.setBody(jsonObject().toString());
                        return request;
                    }
                    else {
                        Auth.HttpPut request = new Auth.HttpPut(getModelBaseURL() + "/" + id);
                        request.setHeader("Content-type", "application/json");
                        request.setBody(jsonObject().toString());
                        return request;
                    }
                }
                public ServiceGetResponse<Type> getResponse (final ServiceTask.HttpResponse response) {
                    try {
                        return new ServiceGetResponse<Type>(response, objectClass);
                    }
                    catch (Exception e) {
                        return null;
                    }
                }
            },
        
            new ServiceTaskResponseHandler<ServiceGetResponse<Type>>() {
                // Copies the server's copy into every declared field of this instance, including
                // the id a new record receives. The notification then carries result.item rather
                // than this instance.
                public void onTaskCompleted (ServiceGetResponse<Type> result) {
                    // since all information was fetched and saved for this object
                    // also set that it was grabbed correctly
                    fromServiceObject((ServiceObject) result.item);
                    // Set after the copy because fromServiceObject also overwrites saturated with
                    // the fetched item's value.
                    saturated = true;

                    // post a notification on who/what changed
                    NotificationCenter.getInstance().postNotification(wasNewRecord ? getAddedNotificationName() : getUpdatedNotificationName(), result.item);
                    responseHandler.onTaskCompleted(result);
                }
                public void onError (Exception e) {
                    responseHandler.onError(e);
                }
            }
        );

        // Runs on the shared pool like get and delete.
        task.executeOnExecutor(ServiceModel.getExecutor(), new Void[0]);
    }

    /**
     * Get the defaults for a model by sending in a blank request and grabbing in return
     * the defaults from the system for various fields
     * @param responseHandler -- > task to perform when a response is provided
     */
    public <Type> void defaults (final ServiceTaskResponseHandler<ServiceGetResponse<Type>> responseHandler) {
        final Class objectClass = this.getClass();

        ServiceTask task = new ServiceTask<ServiceGetResponse<Type>>(

            new ServiceTaskHandler<ServiceGetResponse<Type>>() {
                public ServiceTask.HttpRequest getRequest () {
                    // fetch the defaults from the "new" endpoint and read them as a new object
                    return new Auth.HttpGet(getModelBaseURL() + "/new");
                }
                public ServiceGetResponse<Type> getResponse (final ServiceTask.HttpResponse response) {
                    try {
                        return new ServiceGetResponse<Type>(response, objectClass);
                    }
                    catch (Exception e) {
                        return null;
                    }
                }
            },
        
            responseHandler
        );

        task.executeOnExecutor(ServiceModel.getExecutor(), new Void[0]);
    }

    /**
     * Delete a model object based upon the objects ID
     * @param responseHandler -- > task to perform when a response is provided
     */
    public void delete (final ServiceTaskResponseHandler<ServiceResponse> responseHandler) {
        // The id is captured at call time and used for the /<id> path.
        final Integer id = this.getObjectID();

        ServiceTask task = new ServiceTask<ServiceResponse>(

            new ServiceTaskHandler<ServiceResponse>() {
                public ServiceTask.HttpRequest getRequest () {
                    return new Auth.HttpDelete(getModelBaseURL() + "/" + id);
                }

                public ServiceResponse getResponse (final ServiceTask.HttpResponse response) {
                    return new ServiceResponse(response);
                }
            },
        
            new ServiceTaskResponseHandler<ServiceResponse>() {
                // The payload is this instance. NotificationAdapter removes entries equal to it,
                // and equality is by object id.
                public void onTaskCompleted (ServiceResponse result) {
                    // post a delete notification on this object, unless the server refused
                    if (!result.hasErrors()) NotificationCenter.getInstance().postNotification(getDeletedNotificationName(), ServiceModel.this);
                    responseHandler.onTaskCompleted(result);
                }
                public void onError (Exception e) {
                    responseHandler.onError(e);
                }
            }
        );

        task.executeOnExecutor(ServiceModel.getExecutor(), new Void[0]);
    }


    /**
     * Some API calls do not provide a response with all the data being return we should want,
     * so saturation is a process where we go derive a response from an API then set the internal
     * parameters of this object to match that response
     * <p>
     * From that, we also set saturation status to saturated as true.
     */
    public <Type> void saturate (final ServiceTaskResponseHandler<ServiceGetResponse<Type>> responseHandler) {
        get(this.getObjectID(), new ServiceTaskResponseHandler<ServiceGetResponse<Type>>() {
            // Unlike get alone, copies the fetched item into this instance. saturated is set again
            // afterwards because the copy overwrites it.
            public void onTaskCompleted (ServiceGetResponse<Type> result) {
                // since all information was fetched for this object
                // also set that it was grabbed correctly
                fromServiceObject((ServiceObject) result.item);
                saturated = true;
                responseHandler.onTaskCompleted(result);
            }
            public void onError (Exception e) {
                responseHandler.onError(e);
            }
        });
    }

    /**
     * A notification adapter for downstream uses, pass in a handler to determine what belongs in this list
     * and it'll handle all notifications to make up a complete set of updates
     */
    public static class NotificationAdapter {
        /**
         * shouldAdd decides membership only for Add notifications. onChange runs for every
         * non-null notification, whether or not the collection changed.
         */
        public interface Handler<ModelType extends ServiceModel> {
            enum Type { Add, Update, Delete };
            public void onChange (Type type, ModelType object);
            public Boolean shouldAdd (ModelType object);
        }

        private NotificationCenter center;
        private Class model;
        /**
         * The caller's list, modified in place by the notification callbacks.
         */
        private ArrayList collection;
        private Handler handler;
        private boolean mAddToTop = false;

        /**
         * Instantiate a notification adapter 
         */
        public NotificationAdapter (NotificationCenter center, Class model, ArrayList collection, Handler handler) {
            this.center     = center;
            this.model      = model;
            this.collection = collection;
            this.handler    = handler;

            try {
                // A throwaway instance made through the public no-arg constructor is needed only
                // to read the notification names. If that fails, the exception is swallowed and
                // the adapter observes nothing; observers registered before a later failure stay
                // registered.
                ServiceModel modelInstance = (ServiceModel) model.getConstructor().newInstance();

                // Observer methods are looked up by name with a ServiceModel parameter, so
                // renaming onAdded, onUpdated or onDeleted, or changing their signature, silently
                // stops that registration.
                center.addObserver(modelInstance.getAddedNotificationName(), this, NotificationAdapter.class.getDeclaredMethod("onAdded", ServiceModel.class));
                center.addObserver(modelInstance.getUpdatedNotificationName(), this, NotificationAdapter.class.getDeclaredMethod("onUpdated", ServiceModel.class));
                center.addObserver(modelInstance.getDeletedNotificationName(), this, NotificationAdapter.class.getDeclaredMethod("onDeleted", ServiceModel.class));
            }
            catch (Exception e) {
            }
        }

        /**
         * Affects only later Add notifications: true inserts at index 0, false appends at the end.
         */
        public void setAddToTop(boolean addToTop) {
            mAddToTop = addToTop;
        }

        /**
         * Whenever an add notification has been fired, we also run through the handler 
         * allow this model to be pushed into the array they are trying to maintain
         */
        public void onAdded (ServiceModel object) {
            // if an object can't be found, just return
            if (object == null) {
                return;
            }

            // using the handler the class provided, if the should add callback passes,
            // we can go ahead and add the object to the array this class is maintain
            if (handler != null && handler.shouldAdd(object)) {
                if(mAddToTop) {
                    collection.add(0, object);
                } else {
                    collection.add(object);
                }
            }

            // allow overriding classes to execute additional steps whenever an object changes
            if (handler != null) {
                // Runs even when shouldAdd rejected the object.
                handler.onChange(Handler.Type.Add, object);
            }
        }

        /**
         * Whenever an update notification has been fired, we replace the matching model
         * in the array they are trying to maintain and notify the handler
         */
        public void onUpdated (ServiceModel object) {
            // if an object can't be found, just return
            if (object == null) {
                return;
            }

            // swap the stored object out with the updated one
            if (collection.contains(object)) {
                // contains and indexOf use ServiceObject.equals, which matches by object id, so
                // the stored entry is replaced by the notified instance at the same position.
                collection.set(collection.indexOf(object), object);
            }

            // allow overriding classes to execute additional steps whenever an object changes
            if (handler != null) {
                handler.onChange(Handler.Type.Update, object);
            }
        }

        /**
         * Whenever an delete notification has been fired, we remove the model from
         * the array they are trying to maintain and notify the handler
         */
        public void onDeleted (ServiceModel object) {
            // if an object can't be found, just return
            if (object == null) {
                return;
            }

            // if the collection contained this object passed, this is where we'd remove it
            if (collection.contains(object)) {
                // Only the first entry equal by id is removed.
                collection.remove(object);
            }

            // allow overriding classes to execute additional steps whenever an object changes
            if (handler != null) {
                handler.onChange(Handler.Type.Delete, object);
            }
        }
    }

    /**
     * Describes which operations are allowed on a model
     */
    public static class Permissions extends ServiceObject {
        public Boolean allowAccess;
        public Boolean allowDelete;
        public Boolean allowEdit;
    }
}
