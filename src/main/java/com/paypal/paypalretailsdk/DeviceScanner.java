/*
 * Bridges card-reader discovery between the JavaScript engine and the native scanners.
 * createJSScanner builds a JS object that exposes getBTList, start and stop, and hands it to a JS
 * "DeviceScanner" constructor whose instance becomes impl. start keeps a twin of the completion
 * callback, raises the shared scan flag and calls scan, which checks the audio jack, bonded
 * Bluetooth devices and the other providers according to the manufacturer filter. Each hit goes
 * through onDiscovered to impl's "onDiscovered" on the engine executor, and stop or a
 * Bluetooth-disabled branch ends in scanComplete, which calls the saved callback once and clears
 * the flag.
 */
package com.paypal.paypalretailsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.paypal.paypalretailsdk.readers.common.AudioJackManager;
import com.paypal.paypalretailsdk.readers.common.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

class DeviceScanner extends PayPalRetailObject {
	private static final String LOG_TAG = "DeviceScanner";
	private static final String LOG_COMPONENT = "native.deviceScanner";
	private static final String LOG_SCAN_TAG = "native.devicescanner";

	/**
	 * JS object carrying the registered Java methods; it is the receiver of every callback call,
	 * so createJSScanner must have run before getBTList or scanComplete report anything.
	 */
	private V8Object mNativeReader;
	/**
	 * Set by start and consumed by scanComplete; null means no caller is waiting for a result.
	 */
	private V8Function mScanCompleteCallback;

	private static final String BLUETOOTH_ADAPTER_NULL = "bluetoothAdapterNull";
	/**
	 * Error code passed to asJsError with "Bluetooth disabled", both from scan and from
	 * scanComplete.
	 */
	private static final String BLUETOOTH_DISABLED = "6";

	/**
	 * Static and volatile so stop sees the value written by start and scanComplete; writes go only
	 * through the synchronized setter.
	 */
	private static volatile boolean mScanInProgress;

	private static DeviceScanner sInstance;

	private DeviceScanner() {
	}

	/**
	 * Lazily creates the single instance on first use; GenericDeviceEventSubscriber reaches the
	 * scanner through this method.
	 */
	public static DeviceScanner getInstance() {
		if (sInstance == null) {
			sInstance = new DeviceScanner();
		}
		return sInstance;
	}

	public void createJSScanner() {
		RetailSDK.log(logLevel.debug, LOG_TAG, " createJSScanner for : ");
		// The V8 objects are built inside the engine executor, as every other V8 access in this
		// class is.
		getEngine().getExecutor().run(() -> {
			mNativeReader = PayPalRetailObject.getEngine().createJsObject();

			// The parameter-type arrays must match the Java signatures below; stop is registered
			// with no parameters.
			mNativeReader.registerJavaMethod(this, "getBTList", "getBTList", new Class<?>[]{V8Function.class});
			mNativeReader.registerJavaMethod(this, "start", "start",
					new Class<?>[]{V8Object.class, V8Function.class});
			mNativeReader.registerJavaMethod(this, "stop", "stop", null);

			// The native object is the only constructor argument of the JS DeviceScanner, and the
			// result is kept in impl for onDiscovered.
			final V8Array ctorArgs = getEngine().createJsArray().push(mNativeReader);
			impl = PayPalRetailObject.getEngine().createJsObject("DeviceScanner", ctorArgs);
			RetailSDK.log(logLevel.debug, LOG_SCAN_TAG, "createJSScanner created the DeviceScanner");
		});
	}

	/**
	 * Twins the callback so it outlives this JS call, then on the executor builds an array of {id,
	 * address} for bonded devices that have a name. It passes an empty array when the adapter is
	 * missing or off, and releases the twin and both arrays after the call.
	 */
	public void getBTList(V8Function scanCompletecb) {
		final V8Function twin = scanCompletecb.twin();
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		try {
			getEngine().getExecutor().runNoWait(() -> {
				V8Array readers = RetailSDK.jsArgs();
				if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled()) {
					Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
					if (pairedDevices != null) {
						for (BluetoothDevice device : pairedDevices) {
							if (device.getName() != null) {
								RetailSDK
										.log(logLevel.debug, LOG_COMPONENT, "Found reader device " + device.getName());
								V8Object reader = PayPalRetailObject.getEngine().createJsObject();
								reader.add("id", device.getName());
								reader.add("address", device.getAddress());
								readers.push(reader);
							}
						}
					}
				}

				V8Array args = RetailSDK.jsArgs();
				args.push(readers);
				twin.call(mNativeReader, args);
				twin.release();
				args.release();
				readers.release();
			});
		} catch (Exception re) {
			RetailSDK.log(logLevel.debug, LOG_TAG, "getBTList -> Error from invoking JS callback: " + re.toString());
		}
	}

	/**
	 * Keeps null as null; an empty list becomes an empty array, which scan treats the same as no
	 * manufacturer filter.
	 */
	private String[] convertListToArray(List<String> arrayList) {
		if (arrayList != null)
			return arrayList.toArray(new String[0]);
		else
			return null;
	}

	/**
	 * A previous callback is released without being called, so an earlier pending start gets no
	 * completion once a new one begins.
	 */
	public void start(V8Object v8config, V8Function scanCompleteFunc) {
		RetailSDK.log(logLevel.debug, LOG_TAG, " DeviceScanner started");
		if (mScanCompleteCallback != null) {
			mScanCompleteCallback.release();
		}
		mScanCompleteCallback = scanCompleteFunc.twin();
		setScanInProgress(true);

		ReaderConfiguration readerConfiguration = new ReaderConfiguration(v8config.twin());

		Log.d(LOG_TAG, String.format("Starting scan with ReaderConfiguration: %s", readerConfiguration.toString()));

		scan(new com.paypal.heresdk.device.providers.model.ReaderConfiguration(
				convertListToArray(readerConfiguration.getAddress()),
				convertListToArray(readerConfiguration.getName()),
				convertListToArray(readerConfiguration.getManufacturerName()),
				convertListToArray(readerConfiguration.getConnectionTypeValue())
		));
	}

	/**
	 * Acts only while a scan is running; scanComplete(null, null) then reports success, or a
	 * Bluetooth-disabled error if the adapter is off.
	 */
	public void stop() {
		RetailSDK.log(logLevel.debug, LOG_TAG, " Stopping DeviceScanner scanning");
		if (mScanInProgress) {
			IngenicoBluetoothDevice.StopScanningForDevices();
			DeviceProviders.stopScanning();
			scanComplete(null, null);
		}
	}

	/**
	 * The description becomes the JS error message and the message becomes its code, so for
	 * example scanComplete("6", "Bluetooth disabled") yields error code "6". The callback is
	 * nulled after its call, so a second scanComplete sends nothing; the flag is cleared at once
	 * on the calling thread, possibly before the queued callback has run.
	 */
	public void scanComplete(String message, String description) {
		RetailSDK.log(logLevel.debug, LOG_TAG, "DeviceScanner scanComplete");
		getEngine().getExecutor().runNoWait(() -> {
			if (mScanCompleteCallback != null) {
				RetailSDK.log(logLevel.debug, LOG_TAG, " DeviceScanner scanComplete callback with error: " + description);
				V8Array ctorArgs;

				if (description == null) {
					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

					// A missing adapter counts as success here; only an adapter that exists and is
					// off produces an error.
					if ((bluetoothAdapter != null) && !bluetoothAdapter.isEnabled()) {
						ctorArgs = RetailSDK.jsArgs()
								.push(PayPalRetailObject.getEngine().asJsError("Bluetooth disabled",
										BLUETOOTH_DISABLED, ""));
					} else {
						ctorArgs = RetailSDK.jsArgs().pushUndefined();
					}
				} else {
					ctorArgs = RetailSDK.jsArgs().push(
							PayPalRetailObject.getEngine().asJsError(description, message, ""));
				}
				mScanCompleteCallback.call(mNativeReader, ctorArgs);
				mScanCompleteCallback.release();
				ctorArgs.release();
				mScanCompleteCallback = null;
			}
		});
		setScanInProgress(false);
	}

	private static synchronized void setScanInProgress(boolean scanInProgress) {
		DeviceScanner.mScanInProgress = scanInProgress;
	}

	/**
	 * Builds {id, address, manufacturer, connectionType} and passes it to impl's onDiscovered on
	 * the executor; connectionType 1 is the audio jack and 2 is Bluetooth, as the call sites note.
	 * JS errors are only logged.
	 */
	public void onDiscovered(String readerId, String address, String manufacturer, int connectionType) {
		getEngine().getExecutor().runNoWait(() -> {
			try {
				RetailSDK.log(logLevel.debug, LOG_COMPONENT,
						"discovered device " + readerId + "-" + address + " to be listed");
				V8Object discoveredDevice = PayPalRetailObject.getEngine().createJsObject();
				discoveredDevice.add("id", readerId);
				discoveredDevice.add("address", address);
				discoveredDevice.add("manufacturer", manufacturer);
				discoveredDevice.add("connectionType", connectionType);
				impl.executeVoidFunction("onDiscovered", RetailSDK.jsArgs().push(discoveredDevice));
			} catch (Exception re) {
				RetailSDK.log(logLevel.debug, LOG_TAG, "Error from invoking JS onDiscovered: " + re.toString());
			}
		});
	}

	/**
	 * Scan paths report devices through onDiscovered and never call scanComplete on success;
	 * completion comes from stop or from a disabled-Bluetooth exit.
	 */
	void scan(com.paypal.heresdk.device.providers.model.ReaderConfiguration readerConfiguration) {
		if (RetailSDK.simulateDevice) {
			// 2 = bluetooth connection type
			onDiscovered("PayPal Simulated Miura", "sim-miura-address", "miura", 2);
		}

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// With no manufacturer filter every scanner runs and Bluetooth being off only makes
		// scanMiuraReaders return quietly; no error is sent.
		if (readerConfiguration.getManufacturerName() == null || readerConfiguration.getManufacturerName().length == 0) {
			Log.d(LOG_TAG, "Scanning for all devices");
			scanRoamSwiper();
			scanMiuraReaders(readerConfiguration, bluetoothAdapter);
			IngenicoBluetoothDevice.ScanForDevices(readerConfiguration, bluetoothAdapter);
			// Use genericDeviceProvider
			DeviceProviders.scan(readerConfiguration);
		}
		else {
			// Matching is exact and case-sensitive, so "Miura" does not select the miura branch.
			List<String> manufacturerNames = Arrays.asList(readerConfiguration.getManufacturerName());

			if(manufacturerNames.contains("roam")) {
				Log.d(LOG_TAG, "Scanning for Roam devices");
				scanRoamSwiper();
			}

			if(manufacturerNames.contains("miura")) {
				Log.d(LOG_TAG, "Scanning for Miura devices");
				// Returning here skips the manufacturers after it: with
				// ["roam","ingenico","verifone"] and Bluetooth off, roam is scanned, ingenico ends
				// the scan with an error, and verifone never runs.
				if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
					scanComplete(BLUETOOTH_DISABLED, "Bluetooth disabled");
					return;
				}
				scanMiuraReaders(readerConfiguration, bluetoothAdapter);
			}

			if(manufacturerNames.contains("ingenico")) {
				Log.d(LOG_TAG, "Scanning for ingenico devices");
				// The bluetooth scan needs Bluetooth to be switched on
				if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
					scanComplete(BLUETOOTH_DISABLED, "Bluetooth disabled");
					return;
				}
				IngenicoBluetoothDevice.ScanForDevices(readerConfiguration, bluetoothAdapter);
			}

			// Use genericDeviceProvider
			if (manufacturerNames.contains("verifone")) {
				Log.d(LOG_TAG, "Scanning for verifone devices");
				DeviceProviders.scan(readerConfiguration);
			}
		}
	}

	/**
	 * Example: names {"PayPal 123"} and a null address list match only a device named exactly
	 * "PayPal 123".
	 */
	private boolean doesReaderSatisfyConfiguration(com.paypal.heresdk.device.providers.model.ReaderConfiguration configuration,
												   BluetoothDevice device) {
		// There is no filter when both lists are null or empty, or the first name and address
		// entries are empty.
		// Then every device matches. Otherwise a listed name or a listed address is enough.
		if ((configuration.getName() == null || configuration.getName().length == 0 ||
				StringUtil.isEmpty(configuration.getName()[0])) &&
				(configuration.getAddress() == null || configuration.getAddress().length == 0 ||
				StringUtil.isEmpty(configuration.getAddress()[0]))) {
			return true;
		}
		return ((configuration.getName() != null && Arrays.asList(configuration.getName()).contains(device.getName())) ||
				(configuration.getAddress() != null && Arrays.asList(configuration.getAddress()).contains(device.getAddress())));
	}

	/**
	 * Reports only bonded devices whose name starts with "PayPal " (including the space), each as
	 * a miura Bluetooth reader; a missing or disabled adapter reports nothing.
	 */
	public void scanMiuraReaders(com.paypal.heresdk.device.providers.model.ReaderConfiguration readerConfiguration,
								 BluetoothAdapter bluetoothAdapter) {
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			return;
		}
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		if (pairedDevices != null) {
			for (BluetoothDevice device : pairedDevices) {
				if (device.getName() != null && device.getName().startsWith("PayPal ")) {
					if (doesReaderSatisfyConfiguration(readerConfiguration, device)) {
						RetailSDK.log(logLevel.debug, LOG_COMPONENT, "Found reader device " + device.getName());
						onDiscovered(device.getName(), device.getAddress(), "miura", 2);
					}
				}
			}
		}
	}

	/**
	 * Emits a fixed audio-reader entry whenever AudioJackManager reports a plugged-in reader;
	 * there is no filter by name or address.
	 */
	public void scanRoamSwiper() {
		if (AudioJackManager.getInstance().doesRoamPluggedIn()) {
			RetailSDK.log(logLevel.debug, LOG_COMPONENT, "Found ROAM reader device");
			// 1 = audio jack connection type
			onDiscovered("PayPal Audio Reader", "RoamSwiper", "roam", 1);
		}
	}
}
