package com.sysanex.sdk.central;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sysanex.sdk.peripheral.OnConnectListener;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralScanListener;
import com.sysanex.sdk.utils.Log;

import java.lang.ref.WeakReference;

/**
 * <p>단말과 IoT기기 Bluetooth 연결 통신을 책임지는 핵심 클래스.</p>
 */
public final class CentralManager {

    private final String LOG_TAG = CentralManager.class.getSimpleName();
    private static volatile CentralManager instance;
    private WeakReference<Context> contextRef = new WeakReference<Context>(null);
    private WeakReference<PeripheralScanListener> scanListenerRef;
    private boolean isScanning;
    private Central managerDelegate;

    // Private Constructor
    private CentralManager() {
    }

    // Private Constructor
    @Deprecated
    private CentralManager(Context context) {
        Log.d(LOG_TAG, "constructor() is called...");

        contextRef = new WeakReference<Context>(context);
        internalInit();
    }

    /**
     * @return instance
     * @deprecated 기존 호환성을 위해 유지된다. {@link #getInstance()} 후 {@link #init(Context)}를 사용한다.
     */
    @Deprecated
    public static synchronized CentralManager getInstance(Context context) {
        // The outer check, the inner synchronized block and the synchronized method all guard the
        // same creation, so only one instance is ever built.
        if (instance == null) {
            synchronized (CentralManager.class) {
                if (instance == null) {
                    instance = new CentralManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * <p>싱글톤 인스턴스를 반환한다.</p>
     */
    public static synchronized CentralManager getInstance() {
        // An instance made this way has no context until init() is called; until then the methods
        // that need it act as if the context were gone.
        if (instance == null) {
            synchronized (CentralManager.class) {
                if (instance == null) {
                    instance = new CentralManager();
                }
            }
        }

        return instance;
    }

    /**
     * <p>Android 단말의 Context 내용을 삽입하고 초기화를 진행한다.</p>
     */
    public synchronized void init(Context applicationContext) {
        // Only a weak reference is kept, so an application context is the one that stays
        // reachable. Each call builds a new delegate, replacing the earlier one without closing
        // it.
        contextRef = new WeakReference<Context>(applicationContext);
        internalInit();
    }

    /**
     * <p>Context가 변경시 마다 항상 초기화 해 주어야 하는 내용을 수행한다.</p>
     */
    private void internalInit() {
        // If the context has already been collected, the previous delegate, or null, is left in
        // place.
        if (contextRef.get() != null) {
            managerDelegate = new CentralManagerDelegate(contextRef.get());
        }
    }

    /**
     * <p>센트럴 상태 변화에 따른 리스너 설정.</p>
     * @param listener PeripheralScanListener 인터페이스 구현체
     */
    public synchronized void setPeripheralScanListener(PeripheralScanListener listener) {
        // The listener is stored before the delegate check, so it stays recorded even when this
        // call throws.
        scanListenerRef = new WeakReference<PeripheralScanListener>(listener);
        if (managerDelegate == null) {
            throw new IllegalStateException("managerDelegate is null");
        }
        managerDelegate.setPeripheralScanListener(listener);
    }

    /**
     * <p>IoT 기기 스캔 시작한다.</p>
     * @return 현재 실행 여부
     */
    public synchronized boolean startScanning() {
        // The listener is held weakly; if the caller drops it, scanning can no longer start.
        if (scanListenerRef == null || scanListenerRef.get() == null) {
            throw new IllegalStateException("PeripheralScanListener is null. It must be set ahead of further progress...");
        }

        // A second call while scanning does nothing and still returns true.
        if (!isScanning) {
            try {
                // With no delegate the flag is set and true is returned although no scan was
                // started.
                if (managerDelegate != null) {
                    managerDelegate.startScanning();
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "startScanning() : exception : " + e.getMessage());
                return false;
            }

            isScanning = true;
        }

        return true;
    }

    /**
     * <p>IoT 기기 스캔을 종료한다.</p>
     */
    public synchronized void stopScanning() {
        // The flag is cleared before the delegate is asked to stop, so it reads false even if that
        // call fails.
        isScanning = false;
        if (managerDelegate != null) {
            managerDelegate.stopScanning();
        }
    }

    /**
     * <p>현재 스캔이 진행되고 있는지 여부를 체크한다.</p>
     * @return 현재 스캔 진행 여부
     */
    public synchronized boolean isScanning() {
        return isScanning;
    }

    /**
     * <p>내부 자원을 닫는다.</p>
     */
    public synchronized void close() {
        // Errors while closing are logged and swallowed; the delegate is kept, not cleared.
        try {
            if (managerDelegate != null) {
                managerDelegate.close();
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "destroy() : exception : " + e.getMessage());
        }
    }

    /**
     * 기기의 BLE 지원 여부 정보를 알아낸다.
     * @return BLE 지원시 : true, 미지원시 : false
     */
    public synchronized boolean isBLESupported() {
        Log.d(LOG_TAG, "isBLESupported() : context : " + contextRef.get());
        if (contextRef.get() == null) {
            return false;
        }

        return contextRef.get().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * <p>BLE를 사용할 수 있는 환경인지를 체크한다.</p>
     * @return BLE 활성화 및 AndroidManifest.xml 설정 정보에따른 Permissions 여부
     */
    public synchronized boolean isBluetoothEnabled() {
        boolean isBluetoothEnabled = false;

        // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted; otherwise this reports false even
        // when the adapter is on.
        if (!checkPermissionsAndService()) {
            Log.d(LOG_TAG, "isBluetoothEnabled() : AndroidManifest.xml does not " +
                    "contain android.permission.BLUETOOTH or android.permission.BLUETOOTH_ADMIN permissions. BeaconService may be " +
                    "also not declared in AndroidManifest.xml.");
        } else {
            if (contextRef.get() != null) {
                BluetoothManager manager =
                        (BluetoothManager) contextRef.get().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
                // Devices without a Bluetooth adapter return null here and are treated as
                // disabled.
                if (adapter != null) {
                    isBluetoothEnabled = adapter.isEnabled();
                }
            }
        }

        return isBluetoothEnabled;
    }

    /**
     * <p>연결에 필요한 최소한의 권한이 획득되었는지 여부를 체크한다.</p>
     * @return 권한 획득 여부
     */
    private boolean checkPermissionsAndService() {
        boolean checkResult = false;

        if (contextRef.get() != null) {
            Context context = contextRef.get();
            PackageManager pm = contextRef.get().getPackageManager();

            int bluetoothPermission = pm
                    .checkPermission(Manifest.permission.BLUETOOTH, context.getPackageName());

            int bluetoothAdminPermission = pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN,
                    context.getPackageName());

            if (bluetoothPermission == PackageManager.PERMISSION_GRANTED &&
                    bluetoothAdminPermission == PackageManager.PERMISSION_GRANTED) {
                checkResult = true;
            }
        }

        return checkResult;
    }


    /**
     * <p>Peripheral과 Central을 연결한다.</p>
     * @param peripheral 연결할 Peripheral
     * @param listener OnConnectListener 인터페이스 구현체
     */
    public synchronized void connect(Peripheral peripheral, OnConnectListener listener) {
        Log.d(LOG_TAG, "connect() : peripheral " + peripheral + ", listener : " + listener);
        // A missing context reports the error once and attempts no connection.
        if (contextRef.get() == null) {
            listener.onError(peripheral);
            return;
        }

        if (managerDelegate == null) {
            listener.onError(peripheral);
        } else {
            managerDelegate.connect(peripheral, listener);
        }
    }

    /**
     * Peripheral 연결을 해제한다.
     */
    public synchronized void disconnect() {
        Log.d(LOG_TAG, "disconnect() is called...");
        if (managerDelegate != null) {
            managerDelegate.disconnect();
        }
    }


    /**
     * <p>지연을 두고 Peripheral과 Central을 연결한다.</p>
     *
     * @param peripheral 연결할 Peripheral
     * @param listener OnConnectListener 인터페이스 구현체
     */
    public synchronized void connectWithDelay(Peripheral peripheral, OnConnectListener listener) {
        Log.d(LOG_TAG, "connectWithDelay() : peripheral " + peripheral + ", listener : " + listener);
        if (contextRef.get() == null) {
            listener.onError(peripheral);
            return;
        }

        if (managerDelegate == null) {
            listener.onError(peripheral);
        } else {
            managerDelegate.connectWithDelay(peripheral, listener);
        }
    }

    /**
     * 지연을 두고 Peripheral 연결을 해제한다.
     */
    public synchronized void disconnectWithDelay() {
        Log.d(LOG_TAG, "disconnectWithDelay() is called...");
        if (managerDelegate != null) {
            managerDelegate.disconnectWithDelay();
        }
    }

    public synchronized BluetoothGattWriter getBluetoothGattWriter() {
        return managerDelegate == null ? null : managerDelegate.getBluetoothGattWriter();
    }

    /**
     * <p>선택된 Peripheral device와의 연결 여부를 체크한다.</p>
     * @return BLE 연결 진행 여부
     */
    public synchronized boolean isConnected() {
        // Reports false when there is no context or no delegate, without querying the link.
        return contextRef.get() == null || managerDelegate == null ? false :
                managerDelegate.isConnected();
    }

    /**
     * <p>주어진 BD Address에 해당하는 Peripheral을 리턴한다.</p>
     * @param targetAddress 찾을 BLE Address
     * @return 해당 Peripheral 객체
     */
    public synchronized Peripheral getPeripheral(final String targetAddress) {
        Log.d(LOG_TAG, "getPeripheral() : BD ADDRESS : " + targetAddress);
        // Returns null when there is no context or no delegate.
        return contextRef.get() == null || managerDelegate == null ? null :
                managerDelegate.getPeripheral(targetAddress);
    }
}
