/*
 * Wraps a JavaScript "SDK" object living in a V8 engine so Java callers can read its fields, call
 * its functions and subscribe to its events. Every touch of the JS object goes through the engine
 * executor's run, which takes a Runnable or a Callable and returns the Callable's result. Property
 * getters check the JS type first and map undefined or null to a default before converting the
 * value to a Java type. Observer methods wrap a Java interface as a JS function, subscribe it
 * through the object's "on" function, and keep the handle in a per-event map so the same listener
 * can later be passed to "removeListener" and released.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ResultUndefined;
import com.eclipsesource.v8.V8Value;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

class SDK extends PayPalRetailObject {
  /**
   * Maps each registered page-viewed listener to the JS function handle given to "on"; created on
   * the first add, so it is null until then.
   */
  private Map<PageViewedObserver, V8Object> pageViewedHandlers;
  private Map<UntrustedNetworkObserver, V8Object> untrustedNetworkHandlers;


  /**
   * Wraps an existing JS object without creating a new one; nativeInstanceForObject is the checked
   * entry point.
   */
  SDK(V8Object instance) { super(instance); }
  /**
   * Gives null instead of a wrapper when the JS value is null or undefined, so callers never hold
   * a wrapper around nothing.
   */
  static SDK nativeInstanceForObject(V8Object instance) {
    if (instance == null || instance.isUndefined()) {
      return null;
    }
    return  new SDK(instance);
  }
  /**
   * Creates a fresh JS "SDK" object on the executor and stores it in impl, which every other
   * method of this instance reads.
   */
  public SDK() {
  getEngine().getExecutor().run( new Runnable() {
    @Override
    public void run() {
      impl = getEngine().createJsObject("SDK", null);
    }
  });
}

  public ReceiptScreenOrientation getReceiptScreenOrientation() {
    return getEngine().getExecutor().run(new Callable<ReceiptScreenOrientation>() {
      @Override
      public ReceiptScreenOrientation call() {
        // Reading the type first avoids calling getInteger on an absent property; undefined or
        // null becomes fromInt(0) rather than an error.
        int typeRet =  impl.getType("receiptScreenOrientation");
        if (typeRet == V8Value.UNDEFINED || typeRet == V8Value.NULL) {
          return ReceiptScreenOrientation.fromInt(0);
        } else {
          return ReceiptScreenOrientation.fromInt(impl.getInteger("receiptScreenOrientation"));
        }
      }
    });
  }
  public void setReceiptScreenOrientation(final ReceiptScreenOrientation value) {
  getEngine().getExecutor().run(new Runnable() {
      @Override
      public void run() {
        impl.add("receiptScreenOrientation", value.getValue());
      }
    });
  }
  public BraintreeManager getBraintreeManager() {
    return getEngine().getExecutor().run(new Callable<BraintreeManager>() {
      @Override
      public BraintreeManager call() {
        // Each manager getter follows this pattern: an absent or null field gives null, otherwise
        // the JS object is converted by the engine's converter into the requested Java class.
        int typeRet =  impl.getType("braintreeManager");
        if (typeRet == V8Value.UNDEFINED || typeRet == V8Value.NULL) {
          return null;
        } else {
          V8Object nativeField = impl.getObject("braintreeManager");
          return (BraintreeManager)getEngine().getConverter().asNative(nativeField, BraintreeManager.class);
        }
      }
    });
  }
  public SimulationManager getSimulationManager() {
    return getEngine().getExecutor().run(new Callable<SimulationManager>() {
      @Override
      public SimulationManager call() {
        int typeRet =  impl.getType("simulationManager");
        if (typeRet == V8Value.UNDEFINED || typeRet == V8Value.NULL) {
          return null;
        } else {
          V8Object nativeField = impl.getObject("simulationManager");
          return (SimulationManager)getEngine().getConverter().asNative(nativeField, SimulationManager.class);
        }
      }
    });
  }
  public TransactionManager getTransactionManager() {
    return getEngine().getExecutor().run(new Callable<TransactionManager>() {
      @Override
      public TransactionManager call() {
        int typeRet =  impl.getType("transactionManager");
        if (typeRet == V8Value.UNDEFINED || typeRet == V8Value.NULL) {
          return null;
        } else {
          V8Object nativeField = impl.getObject("transactionManager");
          return (TransactionManager)getEngine().getConverter().asNative(nativeField, TransactionManager.class);
        }
      }
    });
  }
  public MerchantManager getMerchantManager() {
    return getEngine().getExecutor().run(new Callable<MerchantManager>() {
      @Override
      public MerchantManager call() {
        int typeRet =  impl.getType("merchantManager");
        if (typeRet == V8Value.UNDEFINED || typeRet == V8Value.NULL) {
          return null;
        } else {
          V8Object nativeField = impl.getObject("merchantManager");
          return (MerchantManager)getEngine().getConverter().asNative(nativeField, MerchantManager.class);
        }
      }
    });
  }
  public DeviceManager getDeviceManager() {
    return getEngine().getExecutor().run(new Callable<DeviceManager>() {
      @Override
      public DeviceManager call() {
        int typeRet =  impl.getType("deviceManager");
        if (typeRet == V8Value.UNDEFINED || typeRet == V8Value.NULL) {
          return null;
        } else {
          V8Object nativeField = impl.getObject("deviceManager");
          return (DeviceManager)getEngine().getConverter().asNative(nativeField, DeviceManager.class);
        }
      }
    });
  }
  public void logViaJs(final String level, final String component, final String message, final Map<String, ? super Object> extra) {
     getEngine().getExecutor().run(new Runnable(){
       @Override
       public void run() {
         // Arguments go in the order the JS function takes them: level, component, message, then
         // extra converted to a JS object.
         V8Array params = getEngine().createJsArray().push(level).push(component).push(message).push(getEngine().getConverter().asJsObject(extra));
         impl.executeVoidFunction("logViaJs", params);
       }
     });
  }
  public void setUITheme(final UITheme themeType) {
     getEngine().getExecutor().run(new Runnable(){
       @Override
       public void run() {
         V8Array params = getEngine().createJsArray().push(themeType.getValue());
         impl.executeVoidFunction("setUITheme", params);
       }
     });
  }
  public UITheme getUITheme() {
    return getEngine().getExecutor().run(new Callable<UITheme>() {
      @Override
      public UITheme call() {
        V8Array params = getEngine().getEmptyArray();
        int retval;
        try {
          // executeIntegerFunction throws V8ResultUndefined when the JS function returns
          // undefined; that case is returned as null instead of an enum value.
          retval = impl.executeIntegerFunction("getUITheme", params );
        } catch (V8ResultUndefined e) {
          return null;
        }
        return UITheme.fromInt(retval);
      }
    });
  }
  public void setExecutingEnvironment(final SdkEnvironmentInfo sdkEnvInfo) {
     getEngine().getExecutor().run(new Runnable(){
       @Override
       public void run() {
         V8Array params = getEngine().createJsArray().push(getEngine().getConverter().asJs(sdkEnvInfo));
         impl.executeVoidFunction("setExecutingEnvironment", params);
       }
     });
  }
  public String getSdkVersion() {
    return getEngine().getExecutor().run(new Callable<String>() {
      @Override
      public String call() {
        V8Array params = getEngine().getEmptyArray();
        String retval;
        try {
          // An undefined JS result is returned to the caller as null.
          retval = impl.executeStringFunction("getSdkVersion", params );
        } catch (V8ResultUndefined e) {
          retval = null;
        }
        return retval;
      }
    });
  }
  public void logout() {
     getEngine().getExecutor().run(new Runnable(){
       @Override
       public void run() {
         V8Array params = getEngine().getEmptyArray();
         impl.executeVoidFunction("logout", params);
       }
     });
  }
  public void setLogLevel(final logLevel logLevel) {
     getEngine().getExecutor().run(new Runnable(){
       @Override
       public void run() {
         V8Array params = getEngine().createJsArray().push(logLevel.getValue());
         impl.executeVoidFunction("setLogLevel", params);
       }
     });
  }
  public void setNetworkInterceptor(final InterceptCallback intercept) {
     getEngine().getExecutor().run(new Runnable(){
       @Override
       public void run() {
         // The callback reaches JS as a function built by the InterceptCallback overload of
         // wrapJavaFn.
         V8Array params = getEngine().createJsArray().push(wrapJavaFn(intercept));
         impl.executeVoidFunction("setNetworkInterceptor", params);
       }
     });
  }
  public void simulateDevice(final DeviceSimulatorType deviceType, final SimulatorUseCase testType, final String simulatorData) {
     getEngine().getExecutor().run(new Runnable(){
       @Override
       public void run() {
         // Both enums are passed as their integer values, followed by the simulator data string
         // unchanged.
         V8Array params = getEngine().createJsArray().push(deviceType.getValue()).push(testType.getValue()).push(simulatorData);
         impl.executeVoidFunction("simulateDevice", params);
       }
     });
  }
  public String toString() {
    return getEngine().getExecutor().run(new Callable<String>() {
      @Override
      public String call() {
        // Serialises through the engine's global JSON.stringify, so the text holds only what that
        // function emits for the JS object.
        V8Object JSON = getEngine().getJsObject("JSON");
        return JSON.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
      }
    });
  }
  public interface PageViewedObserver {
    void pageViewed(RetailSDKException error, Page page);
  }
  public interface UntrustedNetworkObserver {
    void untrustedNetwork(RetailSDKException error);
  }
  public interface InterceptCallback {
    void intercept(NetworkRequest req);
  }
  /**
   * Add observer for 'pageViewed' events
   * @param listener - this is the intrface that will receive event notification
   */
  public void addPageViewedObserver(final PageViewedObserver listener) {
    // A listener already registered is unsubscribed first, so adding it twice leaves one
    // subscription and releases the earlier handle instead of losing it when the map entry is
    // overwritten.
    if (pageViewedHandlers == null) {
      pageViewedHandlers = new HashMap<>();
    } else if (pageViewedHandlers.containsKey(listener)) {
      removePageViewedObserver(listener);
    }

    // The handle is not released here because the JS side keeps calling it for as long as it is
    // subscribed.
    final V8Object handle = wrapJavaFn(listener);
    getEngine().getExecutor().run( new Runnable() {
      @Override
      public void run() {
        impl.executeVoidFunction("on", getEngine().createJsArray().push("pageViewed").push(handle));
      }
    });
    // Keeping the handle lets removePageViewedObserver pass the identical JS function to
    // removeListener.
    pageViewedHandlers.put(listener, handle);
  }

  /**
   * Remove observer for 'pageViewed' events
   * @param listener - this is the intrface that will receive event notification
   */
  public void removePageViewedObserver(final PageViewedObserver listener) {
    // Does nothing when no observer was ever added or when this listener is not registered.
    if (pageViewedHandlers != null) {
      if (pageViewedHandlers.containsKey(listener)) {
        final V8Object handle = pageViewedHandlers.get(listener);

        getEngine().getExecutor().run( new Runnable() {
          @Override
          public void run() {
            impl.executeVoidFunction("removeListener", getEngine().createJsArray().push("pageViewed").push(handle));
            // Released only after removeListener has used it to identify the subscription.
            handle.release();
          }
        });
        // Dropping the entry means a later add wraps a new handle rather than reusing the released
        // one.
        pageViewedHandlers.remove(listener);
      }
    }
  }
  /**
   * Add observer for 'untrustedNetwork' events
   * @param listener - this is the intrface that will receive event notification
   */
  public void addUntrustedNetworkObserver(final UntrustedNetworkObserver listener) {
    // Same lazy map creation and re-add handling as addPageViewedObserver, for the
    // "untrustedNetwork" event.
    if (untrustedNetworkHandlers == null) {
      untrustedNetworkHandlers = new HashMap<>();
    } else if (untrustedNetworkHandlers.containsKey(listener)) {
      removeUntrustedNetworkObserver(listener);
    }

    final V8Object handle = wrapJavaFn(listener);
    getEngine().getExecutor().run( new Runnable() {
      @Override
      public void run() {
        impl.executeVoidFunction("on", getEngine().createJsArray().push("untrustedNetwork").push(handle));
      }
    });
    untrustedNetworkHandlers.put(listener, handle);
  }

  /**
   * Remove observer for 'untrustedNetwork' events
   * @param listener - this is the intrface that will receive event notification
   */
  public void removeUntrustedNetworkObserver(final UntrustedNetworkObserver listener) {
    // Does nothing when no observer was ever added or when this listener is not registered.
    if (untrustedNetworkHandlers != null) {
      if (untrustedNetworkHandlers.containsKey(listener)) {
        final V8Object handle = untrustedNetworkHandlers.get(listener);

        getEngine().getExecutor().run( new Runnable() {
          @Override
          public void run() {
            impl.executeVoidFunction("removeListener", getEngine().createJsArray().push("untrustedNetwork").push(handle));
            // Released after removeListener has used it, as in removePageViewedObserver.
            handle.release();
          }
        });
        untrustedNetworkHandlers.remove(listener);
      }
    }
  }
  /**
   * Builds a JS function that calls into Java: a Java method is registered on a temporary JS
   * object under the key "_", that function is read back, and the temporary object is released so
   * only the function handle is returned; the caller owns it.
   */
  private static V8Object wrapJavaFn(final InterceptCallback javaInterface) {
    return getEngine().getExecutor().run(new Callable<V8Object>() {
      @Override
      public V8Object call() throws Exception {
        V8Object retVal = getEngine().createJsObject();
        retVal.registerJavaMethod(new JavaVoidCallback() {
          @Override
          public void invoke(V8Object receiver, V8Array parts) {
            // Available parts count = 1
            NetworkRequest req = (parts.length() > 0 && parts.getType(0) != V8Value.UNDEFINED) ? (NetworkRequest) getEngine().getConverter().asNative(parts.getObject(0), NetworkRequest.class) : null;
            // A missing or undefined first argument reaches the callback as null; otherwise it is
            // converted to NetworkRequest.
            javaInterface.intercept(req);
          }
        }, "_");
        V8Object handle = retVal.getObject("_");
        retVal.release();
        return handle;
      }
    });
  }
  private static V8Object wrapJavaFn(final PageViewedObserver javaInterface) {
    return getEngine().getExecutor().run(new Callable<V8Object>() {
      @Override
      public V8Object call() throws Exception {
        V8Object retVal = getEngine().createJsObject();
        retVal.registerJavaMethod(new JavaVoidCallback() {
          @Override
          public void invoke(V8Object receiver, V8Array parts) {
            // Available parts count = 2
            RetailSDKException error = (parts.length() > 0 && parts.getType(0) != V8Value.UNDEFINED) ? (RetailSDKException) getEngine().getConverter().asNative(parts.getObject(0), RetailSDKException.class) : null;
            // Arguments are checked by position; if JS passes only an error, parts.length() is 1,
            // so page is null while error is converted.
            Page page = (parts.length() > 1 && parts.getType(1) != V8Value.UNDEFINED) ? (Page) getEngine().getConverter().asNative(parts.getObject(1), Page.class) : null;
            javaInterface.pageViewed(error, page);
          }
        }, "_");
        V8Object handle = retVal.getObject("_");
        retVal.release();
        return handle;
      }
    });
  }
  private static V8Object wrapJavaFn(final UntrustedNetworkObserver javaInterface) {
    return getEngine().getExecutor().run(new Callable<V8Object>() {
      @Override
      public V8Object call() throws Exception {
        V8Object retVal = getEngine().createJsObject();
        retVal.registerJavaMethod(new JavaVoidCallback() {
          @Override
          public void invoke(V8Object receiver, V8Array parts) {
            // Available parts count = 1
            RetailSDKException error = (parts.length() > 0 && parts.getType(0) != V8Value.UNDEFINED) ? (RetailSDKException) getEngine().getConverter().asNative(parts.getObject(0), RetailSDKException.class) : null;
            // error is null when JS calls the function with no argument or with undefined.
            javaInterface.untrustedNetwork(error);
          }
        }, "_");
        V8Object handle = retVal.getObject("_");
        retVal.release();
        return handle;
      }
    });
  }
}
