package com.sysanex.sdk.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.util.LruCache;

import com.sysanex.sdk.Proximity;
import com.sysanex.sdk.central.state.AuthenticatedState;
import com.sysanex.sdk.central.state.AuthenticatingState;
import com.sysanex.sdk.central.state.CentralState;
import com.sysanex.sdk.central.state.ChangingMultiplePropertyState;
import com.sysanex.sdk.central.state.ChangingSinglePropertyState;
import com.sysanex.sdk.central.state.ConnectedState;
import com.sysanex.sdk.central.state.ConnectingState;
import com.sysanex.sdk.central.state.DisconnectedState;
import com.sysanex.sdk.central.state.DisconnectingState;
import com.sysanex.sdk.central.task.ConnectTask;
import com.sysanex.sdk.central.task.DisconnectTask;
import com.sysanex.sdk.connection.BLEConnection;
import com.sysanex.sdk.peripheral.OnConnectListener;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralScanListener;
import com.sysanex.sdk.utils.Log;
import com.sysanex.sdk.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The {@link CentralManagerDelegate} class is the main delegate of Wizcon.
 * This class is <code>BluetoothAdapter</code> wrapper(or delegate) class.
 */
public final class CentralManagerDelegate implements Central, CentralStateProvider {
  private final String LOG_TAG = CentralManagerDelegate.class.getSimpleName();

  //============================================================
  //
  // Private fields
  //
  //============================================================
  /**
   * The number of thread in thread pool.
   */
  private final int CORE_THREAD_POOL_SIZE = 5;

  /**
   * Task delay time for scheduler
   */
  private final int TASK_DELAY_TIME = 500; // In milliseconds

  /**
   * The maximum size of the peripheral cache.
   */
  private final int cacheSize = 2 * 1024 * 1024;

  /**
   * byte array, iBeacon packet's prefix.
   */
  private final byte iBeaconPrefix[] = {
      (byte) 0x02, (byte) 0x01, (byte) 0x06, (byte) 0x1A, (byte) 0xFF, (byte) 0x4C, (byte) 0x00, (byte) 0x02, (byte) 0x15
  };

  /**
   * The field {@link PeripheralScanListener}.
   */
  private PeripheralScanListener peripheralScanListener;

  /**
   * This field check whether bluetooth adapter should be suspended state after {@link #stopScanning()}.
   */
  private boolean forceBTOn;

  /**
   * The field bluetooth adapter.
   */
  private WeakReference<BluetoothAdapter> btAdapterRef;

  /**
   * The filed android operating system context.
   */
  private WeakReference<Context> contextRef;

  /**
   * The field peripheral's lru cache.
   */
  private LruCache<String, Peripheral> peripheralCache = new LruCache<>(cacheSize);

  /**
   * The field schedule service's object.
   */
  private ScheduledExecutorService executorService;

  //============================================================
  //
  // Bluetooth related fields
  //
  //============================================================
  /**
   * Bluetooth LE scan callback, {@link BluetoothAdapter.LeScanCallback}.
   */
  private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
      Log.d(LOG_TAG, "onLeScan() : device : " + device.getName() + ", address : " + device.getAddress());
      if (!hasBeaconLayout(scanRecord)) {
        Log.d(LOG_TAG, "onLeScan() : scan record too short, ignored");
        return;
      }
      // The cache is keyed by Bluetooth address. A repeat sighting updates the existing Peripheral
      // in place instead of replacing it, so observers registered on that object keep receiving
      // updates.
      Peripheral peripheral = peripheralCache.get(device.getAddress());
      if (peripheral == null) {
        Log.d(LOG_TAG, "onLeScan() : cache not hit!!!");
        peripheral = getPeripheralFromLeScan(device, rssi, scanRecord);
        peripheralCache.put(device.getAddress(), peripheral);
      } else {
        Log.d(LOG_TAG, "onLeScan() : cache hit!!!");
        // A throwaway Peripheral is parsed only to copy its fields. The iBeacon flag and timestamp
        // of the cached instance are not refreshed here.
        final Peripheral tempPeripheral = getPeripheralFromLeScan(device, rssi, scanRecord);
        peripheral.setBdName(tempPeripheral.getBDName());
        peripheral.setMinor(tempPeripheral.getMinor());
        peripheral.setMajor(tempPeripheral.getMajor());
        peripheral.setMeasuredPower(tempPeripheral.getMeasuredPower());
        peripheral.setDistance(tempPeripheral.getDistance());
        peripheral.setRssi(rssi);
        peripheral.setScanRecord(scanRecord);
        peripheral.setProximityUUID(tempPeripheral.getProximityUUID());
        peripheral.setProximity(tempPeripheral.getProximity());
        // Do not forget that Peripheral is "Observable!!!"
        peripheral.updateObservers();
      }

      // notify the scan listener of the scanned peripheral
      if (peripheralScanListener != null) {
        // The listener is notified on every accepted advertisement, whether it was a cache hit or
        // a miss.
        peripheralScanListener.onPeripheralScan(CentralManagerDelegate.this, peripheral);
      }
    }
  };

  /**
   * The current BLE connection to a peripheral.
   */
  private volatile BLEConnection bleConnection;

  /**
   * The task OnConnectListener
   */
  private ConnectTask.OnConnectListener taskOnConnectListener = new ConnectTask.OnConnectListener() {
    @Override
    public void onConnected(BLEConnection connection) {
      // This callback records the connection made by a delayed connect task as the current one.
      bleConnection = connection;
    }
  };

  //============================================================
  //
  // GATT states related fields
  //
  //============================================================
  private ConnectingState connectingState;
  private ConnectedState connectedState;
  private DisconnectingState disconnectingState;
  private DisconnectedState disconnectedState;
  private AuthenticatingState authenticatingState;
  private AuthenticatedState authenticatedState;
  private ChangingMultiplePropertyState cmpState;
  private ChangingSinglePropertyState cspState;

  /**
   * The current state
   */
  private CentralState currentState;

  public CentralManagerDelegate(Context context) {
    contextRef = new WeakReference<>(context);
    // Only weak references are held, so the context or adapter may be collected. Every use
    // re-checks get() for null.
    btAdapterRef = new WeakReference<>(BluetoothAdapter.getDefaultAdapter());
    setStates();
  }

  /**
   * Every state is created only if still null, so calling this again keeps the existing instances.
   * Every state starts out Disconnected. States built here get the connection as it is at
   * construction, which is null in the constructor.
   */
  private void setStates() {
    if (connectingState == null) {
      connectingState = new ConnectingState(bleConnection);
    }
    if (connectedState == null) {
      connectedState = new ConnectedState();
    }
    if (disconnectingState == null) {
      disconnectingState = new DisconnectingState(bleConnection);
    }
    if (disconnectedState == null) {
      disconnectedState = new DisconnectedState();
    }
    if (authenticatingState == null) {
      authenticatingState = new AuthenticatingState();
    }
    if (authenticatedState == null) {
      authenticatedState = new AuthenticatedState();
    }
    if (cmpState == null) {
      cmpState = new ChangingMultiplePropertyState();
    }
    if (cspState == null) {
      cspState = new ChangingSinglePropertyState(bleConnection);
    }
    if (currentState == null) {
      currentState = disconnectedState;
    }
  }

  /**
   * Set Observer to this central.
   *
   * @param scanListener {@link PeripheralScanListener}
   */
  @Override
  public void setPeripheralScanListener(PeripheralScanListener scanListener) {
    this.peripheralScanListener = scanListener;
  }

  /**
   * Start scanning iBeacon packet.
   */
  @Override
  public void startScanning() {
    Log.d(LOG_TAG, "startScanning() : btAdapter : " + btAdapterRef.get() + ", context : " + contextRef.get());
    if (peripheralScanListener == null) {
      throw new IllegalStateException("PeripheralScanListener must be configured for further progress...");
    }

    // With forceBTOn false, stopScanning will leave the adapter enabled.
    forceBTOn = false;
    // Any running scan is stopped first, so the same callback is never registered for LE scanning
    // twice.
    stopBTFunction();

    if (btAdapterRef.get() != null) {
      btAdapterRef.get().startLeScan(leScanCallback);
    }
  }

  /**
   * Start scanning iBeacon packet with bluetooth on.
   *
   * @param turnOnBluetooth if true, turn on the bluetooth on scanning.
   */
  @Override
  public void startScanning(boolean turnOnBluetooth) {
    Log.d(LOG_TAG, "startScanning(boolean) : btAdapter : " + btAdapterRef.get() + ", context : " + contextRef.get());
    if (peripheralScanListener == null) {
      throw new IllegalStateException("PeripheralScanListener must be configured for further progress...");
    }

    // turnOnBT sets it only when it turns the adapter on; then stopScanning disables it again.
    forceBTOn = false;

    if (turnOnBluetooth) {
      turnOnBT();
    }
    stopBTFunction();

    if (btAdapterRef.get() != null) {
      btAdapterRef.get().startLeScan(leScanCallback);
    }
  }

  /**
   * Stop scanning iBeacon packet.
   */
  @Override
  public void stopScanning() {
    Log.d(LOG_TAG, "stopScanning() is called...");
    // The adapter is disabled only when this class forced it on, and the flag is reset so a second
    // stop does nothing extra.
    if (forceBTOn) {
      if (btAdapterRef.get() != null) {
        btAdapterRef.get().disable();
      }
      forceBTOn = false;
    }
    stopBTFunction();
  }

  /**
   * helper method, actual method that stop LE scanning.
   */
  private void stopBTFunction() {
    Log.d(LOG_TAG, "stopBTFunction() is called...");
    // Classic discovery is cancelled as well as LE scanning.
    if (isDiscovering() && btAdapterRef.get() != null) {
      btAdapterRef.get().cancelDiscovery();
    }

    if (btAdapterRef.get() != null) {
      btAdapterRef.get().stopLeScan(leScanCallback);
    }
  }

  /**
   * Invalidate the handle object, must be call this method.
   */
  @Override
  public void close() {
    Log.d(LOG_TAG, "close() is called...");

    // Stopping the scan also detaches the callback. After that the listener is cleared, so
    // startScanning will throw until a new one is set.
    stopScanning();
    peripheralScanListener = null;
    if (btAdapterRef.get() != null) {
      Log.d(LOG_TAG, "_btAdapter.stopLeScan()");
      btAdapterRef.get().stopLeScan(leScanCallback);
    }
    shutdownExecutorService();
  }

  /**
	 * helper method
   */
  private void shutdownExecutorService() {
    Log.d(LOG_TAG, "shutdownExecutorService() is called...");
    if (executorService != null) {
      executorService.shutdown();
      try {
        // Shutdown happens in two phases. Running tasks get up to 30 seconds to finish, then they
        // are interrupted and given up to 30 seconds more. In the worst case this blocks the
        // caller for about one minute.
        if (!executorService.awaitTermination(30L, TimeUnit.SECONDS)) {
          executorService.shutdownNow();
        }
        if (!executorService.awaitTermination(30L, TimeUnit.SECONDS)) {
          Log.d(LOG_TAG, "ExecutorService did not terminate");
        }
      } catch (InterruptedException ie) {
        // The interrupt status is restored so the caller can still see that it was interrupted.
        executorService.shutdownNow();
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * helper method, turn on bluetooth adapter.
   *
   * @return true if bluetooth adapter is turn on.
   */
  private boolean turnOnBT() {
    Log.d(LOG_TAG, "turnOnBT() is called...");
    boolean result = false;

    if (btAdapterRef.get() != null) {
      if (btAdapterRef.get().isEnabled())
        result = true;
      else {
        // enable() only requests the change. forceBTOn records whether the request was accepted,
        // so stopScanning disables only what this class turned on.
        forceBTOn = btAdapterRef.get().enable();
        result = forceBTOn;
      }
    }

    return result;
  }

  /**
   * helper method.
   *
   * @return true if the bluetooth adapter is currently discovering.
   */
  private boolean isDiscovering() {
    if (btAdapterRef.get() != null)
      return btAdapterRef.get().isDiscovering();
    else
      return false;
  }

  /**
   * check whether the scanRecord is iBeacon packet.
   *
   * @param scanRecord byte array of received iBeacon packet.
   * @return true if scanRecord is iBeacon packet.
   */
  private boolean isIBeacon(final byte[] scanRecord) {
    boolean result = false;

    // A null record or one shorter than the prefix is not an iBeacon. Otherwise every prefix byte
    // must match exactly, starting at index 0.
    if (scanRecord != null && scanRecord.length >= iBeaconPrefix.length) {
      result = true;
      for (int i = 0, j = iBeaconPrefix.length; i < j; i++) {
        if (scanRecord[i] != iBeaconPrefix[i]) {
          return false;
        }
      }
    }

    return result;
  }

  /**
   * helper method.
   *
   * @param scanRecord byte array of received packet.
   * @return true if scanRecord is long enough to hold the beacon fields.
   */
  private boolean hasBeaconLayout(final byte[] scanRecord) {
    // Index 29 is the highest byte read by getPeripheralFromLeScan, so a record of at least 30
    // bytes is needed to avoid an out-of-bounds read. This checks length only, not content.
    // Whether it is an iBeacon is decided separately by isIBeacon and stored on the Peripheral.
    return scanRecord != null && scanRecord.length >= 30;
  }

  /**
   * helper method.
   * create peripheral instance from BluetoothDevice object.
   *
   * @param device     {@link BluetoothDevice}
   * @param rssi       received signal strength
   * @param scanRecord byte array of received packet.
   * @return {@link Peripheral}
   */
  private Peripheral getPeripheralFromLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
    String scanRecordAsHex = Utils.toString(scanRecord);
    Log.d(LOG_TAG, "getPeripheralFromLeScan() : rssi : " + rssi
        + ", scanRecord : " + scanRecord.toString()
        + ", scanRecordAsHex : " + scanRecordAsHex
        + ", addr : " + device.getAddress());
    // The UUID is cut from the hex text of the record as five slices at character positions 18–26,
    // 26–30, 30–34, 34–38 and 38–50. That is 32 characters in the 8-4-4-4-12 grouping. The offsets
    // assume the record passed hasBeaconLayout, so the string is long enough for substring.
    String proximityUUID = String.format(
        "%s-%s-%s-%s-%s",
        scanRecordAsHex.substring(18, 26),
        scanRecordAsHex.substring(26, 30),
        scanRecordAsHex.substring(30, 34),
        scanRecordAsHex.substring(34, 38),
        scanRecordAsHex.substring(38, 50));

    // Major and minor are big-endian unsigned 16-bit values. For example, bytes 0x01 and 0x02 give
    // 1 * 256 + 2 = 258, so the range is 0 to 65535.
    int major = (Utils.unsignedByteToInt(scanRecord[25]) * 256) + Utils.unsignedByteToInt(scanRecord[26]);
    int minor = (Utils.unsignedByteToInt(scanRecord[27]) * 256) + Utils.unsignedByteToInt(scanRecord[28]);
    // This is read as a signed byte with no unsigned conversion. A byte of 0xC5 becomes -59, not
    // 197, and that signed value feeds the distance estimate.
    int measuredPower = scanRecord[29];
    double distance = Utils.getDistance(rssi, measuredPower);
    boolean isIBeacon = isIBeacon(scanRecord);
    Proximity proximity = Proximity.Unknown;

    // A negative distance maps to Unknown. The boundaries are inclusive on the upper side: exactly
    // 0.5 is Immediate and exactly 3.0 is Near. Anything above 3.0, or a value that fails every
    // comparison, falls to Far.
    if (distance < 0) {
      proximity = Proximity.Unknown;
    } else if (distance >= 0 && distance <= 0.5) {
      proximity = Proximity.Immediate;
    } else if (distance > 0.5 && distance <= 3.0) {
      proximity = Proximity.Near;
    } else {
      proximity = Proximity.Far;
    }

    Log.d(LOG_TAG,
        "proximityUUID:" + proximityUUID +
            ", major:" + major +
            ", minor:" + minor +
            ", measuredPower:" + measuredPower +
            ", proximity:" + proximity +
            ", iBeacon : " + isIBeacon);

    return new Peripheral(device,
        proximityUUID,
        device.getName(),
        device.getAddress(),
        major,
        minor,
        measuredPower,
        rssi,
        proximity,
        scanRecord,
        System.currentTimeMillis(),
        distance,
        isIBeacon);
  }

  /**
   * Connect to {@link Peripheral}.
   * Create the BLE connection between a peripheral and this central.
   *
   * @param peripheral {@link Peripheral}.
   * @param listener   {@link OnConnectListener}
   * @return true if this central try to connect.
   * @see Peripheral
   */
  @Override
  public boolean connect(Peripheral peripheral, OnConnectListener listener) {
    // Every connect makes a fresh scheduled pool of 5 threads. That pool is handed to the new
    // BLEConnection.
    if (bleConnection == null) {
      executorService = Executors.newScheduledThreadPool(CORE_THREAD_POOL_SIZE, Executors.defaultThreadFactory());
      bleConnection = new BLEConnection(contextRef.get(), peripheral, listener, executorService, this);
      bleConnection.connect();
      // The connecting state is given the new connection before it becomes current, so it never
      // refers to a stale one.
      connectingState.setBLEConnection(bleConnection);
      currentState = connectingState;
    } else {
      // An existing connection is torn down before the replacement is built. disconnect also shuts
      // down the previous executor, so the fresh pool is made after it.
      disconnect();
      executorService = Executors.newScheduledThreadPool(CORE_THREAD_POOL_SIZE, Executors.defaultThreadFactory());
      bleConnection = new BLEConnection(contextRef.get(), peripheral, listener, executorService, this);
      bleConnection.connect();
      connectingState.setBLEConnection(bleConnection);
      currentState = connectingState;
    }

    return true;
  }

  /**
   * Disconnect to {@link Peripheral}.
   * Dis-connect the BLE connection between a peripheral and this central.
   *
   * @see Peripheral
   */
  @Override
  public void disconnect() {
    // The state moves to disconnecting even when there is no connection.
    currentState = disconnectingState;
    if (bleConnection != null) {
      bleConnection.disconnect();
    }
    shutdownExecutorService();
  }

  /**
   * Get bluetooth gatt writer object.
   *
   * @return {@link BluetoothGattWriter}
   */
  @Override
  public BluetoothGattWriter getBluetoothGattWriter() {
    // Returns null when no connection has been made.
    return bleConnection == null ? null : bleConnection.getWriter();
  }

  /**
   * Check whether this peripheral is connected to central.
   *
   * @return true if the mConnection between Central and Peripheral is established.
   * @see Peripheral
   */
  @Override
  public boolean isConnected() {
    Log.d(LOG_TAG, "isConnected() : bleConnection : " + bleConnection);
    return bleConnection == null ? false : bleConnection.isConnected();
  }

  @Override
  public Peripheral getPeripheral(String bdAddress) {
    // Returns null for an address never scanned or one evicted from the cache.
    return peripheralCache != null ? peripheralCache.get(bdAddress) : null;
  }

  @Override
  public boolean connectWithDelay(Peripheral peripheral, OnConnectListener listener) {
    Log.d(LOG_TAG, "connectDelayed() : peripheral : " + peripheral + ", listener : " + listener);

    boolean result = false;

    // A new pool is created each time; the previous one is shut down first.
    shutdownExecutorService();
    executorService = Executors.newScheduledThreadPool(CORE_THREAD_POOL_SIZE, Executors.defaultThreadFactory());

    try {
      // The task receives the connection as it is now. taskOnConnectListener stores the new one
      // once the task reports success, which is 500 ms or later after this call.
      ConnectTask connectTask = new ConnectTask(bleConnection, contextRef.get(), peripheral, listener, executorService, this);
      connectTask.setOnConnectListener(taskOnConnectListener);
      executorService.schedule(connectTask, TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
      result = true;
    } catch (RejectedExecutionException ree) {
      Log.e(LOG_TAG, "connectDelayed() : exception : " + ree.getMessage());
      result = false;
    } catch (NullPointerException npe) {
      Log.e(LOG_TAG, "connectDelayed() : exception : " + npe.getMessage());
      result = false;
    }

    return result;
  }

  @Override
  public void disconnectWithDelay() {
    Log.d(LOG_TAG, "disconnectDelayed() is called...");
    try {
      // This needs an executor from an earlier connect. If none exists, the resulting
      // NullPointerException is only logged. If the pool has been shut down, the
      // RejectedExecutionException is only logged too.
      executorService.schedule(new DisconnectTask(bleConnection), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
    } catch (RejectedExecutionException ree) {
      Log.d(LOG_TAG, "disconnectDelayed() : exception : " + ree.getMessage());
    } catch (NullPointerException npe) {
      Log.d(LOG_TAG, "disconnectDelayed() : exception : " + npe.getMessage());
    }
  }

  @Override
  public CentralState getCurrentState() {
    Log.d(LOG_TAG, "getCurrentState() : state : " + currentState);
    return currentState;
  }

  @Override
  public void setCurrentState(CentralState state) {
    currentState = state;
  }

  @Override
  public ChangingMultiplePropertyState getChangingMultiplePropertyState() {
    return cmpState;
  }

  @Override
  public ChangingSinglePropertyState getChangingSinglePropertyState() {
    return cspState;
  }

  @Override
  public ConnectingState getConnectingState() {
    return connectingState;
  }

  @Override
  public ConnectedState getConnectedState() {
    return connectedState;
  }

  @Override
  public DisconnectingState getDisconnectingState() {
    return disconnectingState;
  }

  @Override
  public DisconnectedState getDisconnectedState() {
    return disconnectedState;
  }

  @Override
  public AuthenticatingState getAuthenticatingState() {
    return authenticatingState;
  }

  @Override
  public AuthenticatedState getAuthenticatedState() {
    return authenticatedState;
  }
}
