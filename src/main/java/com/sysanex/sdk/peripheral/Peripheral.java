/*
 * Holds what is known about one scanned Bluetooth peripheral: the values taken from its
 * advertisement (name, address, proximity UUID, major, minor, measured power, RSSI, proximity,
 * distance, raw scan record and broadcast time) and details filled in later through setters, such
 * as the nested Characteristics, model number, manufacturer, authentication state and password.
 * The scan constructors fill the advertised fields and start the authentication state at
 * AUTH_UNKNOWN. The Parcel constructor and writeToParcel move the object between processes,
 * reading and writing fields in one fixed order. Two instances are equal when their BD addresses
 * match, and updateObservers tells registered Observable listeners that the object changed.
 */
package com.sysanex.sdk.peripheral;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.sysanex.sdk.Proximity;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.Time;
import com.sysanex.sdk.utils.BluetoothInfoHelper;
import com.sysanex.sdk.utils.DeviceInfoHelper;
import com.sysanex.sdk.utils.Log;
import com.sysanex.sdk.utils.TxPowerConverter;
import com.sysanex.sdk.utils.Utils;

import java.util.Objects;
import java.util.Observable;

/**
 * 주변기기에 접근하기 위한 객체를 정의한다.
 *
 * @see Characteristics
 */
public class Peripheral extends Observable implements Parcelable {

    /**
     * 인증 필요 설정.
     */
    public static final int AUTH_NEED_AUTHENTICATION = 0;
    /**
     * 인증 불필요 설정.
     */
    public static final int AUTH_DONT_NEED_AUTHENTICATION = 1;
    /**
     * 인증 설정을 알수 없음.
     */
    public static final int AUTH_UNKNOWN = 2;

    /**
     * Rebuilds a Peripheral through the Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<Peripheral> CREATOR = new Parcelable.Creator<Peripheral>() {

        @Override
        public Peripheral createFromParcel(Parcel in) {
            return new Peripheral(in);
        }

        @Override
        public Peripheral[] newArray(int size) {
            return new Peripheral[size];
        }
    };
    private final static String LOG_TAG = Peripheral.class.getSimpleName();
    /**
     * Byte sequence that checkIBeacon compares with the start of a scan record; all nine bytes
     * must match, in order.
     */
    private final byte iBeaconPrefix[] = {(byte) 0x02, (byte) 0x01, (byte) 0x06, (byte) 0x1A, (byte) 0xFF, (byte) 0x4C, (byte) 0x00, (byte) 0x02, (byte) 0x15};
    private String bdName, bdAddress;
    private int major, minor, measuredPower, rssi;
    private Proximity proximity;
    private byte[] scanRecord;
    private long broadcastTime;
    private Characteristics characteristics;
    private String proximityUuid;
    private double distance;
    private BluetoothDevice btDevice;
    /**
     * Set only in a constructor or read from a parcel; no setter changes it later.
     */
    private boolean isIBeacon = false;
    private String modelNumber, manufacturerName;

    /**
     * Holds one of the AUTH_* codes; both scan constructors start it at AUTH_UNKNOWN, and it is
     * carried through parcels.
     */
    private int needAuthentication;

    /**
     * The password the device was last authenticated with or changed to; never parcelled.
     */
    private String password;

    private final int AUTHENTICATION_UNKNOWN = 0;

    /**
     * Scan constructor that decides isIBeacon itself by matching scanRecord against iBeaconPrefix,
     * so it expects scanRecord to be null or at least nine bytes long.
     */
    public Peripheral(BluetoothDevice btDevice, String proximityUuid, String bdName, String bdAddress, int major, int minor, int measuredPower,
                      int rssi, Proximity proximity, byte[] scanRecord, long broadcastTime, double distance) {
        super();

        this.btDevice = btDevice;
        // Both scan constructors normalize the UUID; setProximityUUID and readFromParcel store
        // their value unchanged.
        this.proximityUuid = Utils.normalizeProximityUUID(proximityUuid);
        this.bdName = bdName;
        this.bdAddress = bdAddress;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
        this.proximity = proximity;
        this.scanRecord = scanRecord;
        this.broadcastTime = broadcastTime;
        this.distance = distance;
        this.needAuthentication = AUTH_UNKNOWN;

        // Runs last so that checkIBeacon sees the scanRecord assigned above.
        this.isIBeacon = checkIBeacon();
    }

    /**
     * Same as the constructor above, except that the caller supplies isIBeacon and scanRecord is
     * not inspected.
     */
    public Peripheral(BluetoothDevice btDevice, String proximityUuid, String bdName, String bdAddress, int major, int minor, int measuredPower,
                      int rssi, Proximity proximity, byte[] scanRecord, long broadcastTime, double distance, boolean isIBeacon) {
        super();

        this.btDevice = btDevice;
        this.proximityUuid = Utils.normalizeProximityUUID(proximityUuid);
        this.bdName = bdName;
        this.bdAddress = bdAddress;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
        this.proximity = proximity;
        this.scanRecord = scanRecord;
        this.broadcastTime = broadcastTime;
        this.distance = distance;
        this.needAuthentication = AUTH_UNKNOWN;

        this.isIBeacon = isIBeacon;
    }

    /**
     * Fields are filled only from the parcel.
     */
    public Peripheral(Parcel in) {

        // The parcel must have been written by writeToParcel; Observable state such as registered
        // observers is not restored, so the new object starts with none.
        readFromParcel(in);
    }


    @Override
    public String toString() {
        String msg = "";
        msg += "BD name : " + this.bdName;
        msg += ", BD address : " + this.bdAddress;
        msg += ", uuid : " + this.proximityUuid;
        msg += ", major : " + this.major;
        msg += ", minor : " + this.minor;
        msg += ", proximity : " + this.proximity;
        msg += ", rssi : " + this.rssi + "dBm";
        msg += ", distance : " + this.distance + "m";
        msg += ", timestamp : " + this.broadcastTime;
        msg += ", scanRecord : " + this.scanRecord;
        msg += ", modelNumber : " + this.modelNumber;
        msg += ", manufacturerName : " + this.manufacturerName;

        return msg;
    }

    /**
     * Returns one of AUTH_NEED_AUTHENTICATION, AUTH_DONT_NEED_AUTHENTICATION or AUTH_UNKNOWN, or
     * whatever int setNeedAuthentication or a parcel last stored, since no range check is made.
     */
    public int needAuthentication() {
        return this.needAuthentication;
    }

    public void setNeedAuthentication(int needAuthentication) {
        this.needAuthentication = needAuthentication;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProximityUUID() {
        return this.proximityUuid;
    }

    public void setProximityUUID(String proximityUuid) {
        this.proximityUuid = proximityUuid;
    }

    public String getBDName() {
        return this.bdName;
    }

    public void setBdName(String newName) {
        this.bdName = newName;
    }

    public String getBDAddress() {
        return this.bdAddress;
    }

    public int getMajor() {
        return this.major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return this.minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getMeasuredPower() {
        return this.measuredPower;
    }

    public void setMeasuredPower(int measuredPower) {
        this.measuredPower = measuredPower;
    }

    public int getRssi() {
        return this.rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public Proximity getProximity() {
        return this.proximity;
    }

    public void setProximity(Proximity proximity) {
        this.proximity = proximity;
    }

    public byte[] getScanRecord() {
        return this.scanRecord;
    }

    /**
     * Replaces the array but does not recompute isIBeacon, which keeps the value decided at
     * construction.
     */
    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    public long getBroadcastTime() {
        return this.broadcastTime;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public Characteristics getCharacteristics() {
        return characteristics;
    }

    public void setCharacteristics(Characteristics characteristics) {
        this.characteristics = characteristics;
    }

    public boolean isIBeacon() {
        return this.isIBeacon;
    }

    @Deprecated
    public BluetoothDevice getBluetoothDevice() {
        return this.btDevice;
    }

    /**
     * setChanged must come first because Observable.notifyObservers does nothing unless the
     * changed flag is set; notifyObservers then clears the flag and calls each observer's update
     * with a null argument.
     */
    public void updateObservers() {
        this.setChanged();
        this.notifyObservers();
    }

    public String getModelNumber() {
        return this.modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getManufacturerName() {
        return this.manufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    /**
     * Compares scanRecord byte by byte with iBeaconPrefix and returns false at the first mismatch
     * or when scanRecord is null. For example, a record whose fourth byte differs from the
     * prefix's fourth byte stops the loop at the fourth comparison. Only the first nine bytes are
     * read, so anything after them does not affect the result.
     */
    private boolean checkIBeacon() {
        if(this.scanRecord != null) {
            int i = 0;
            for(byte c : iBeaconPrefix) {
                if(this.scanRecord[i++] != c) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Compares the name with the two literals below, ignoring case, so "PEBBLE" and "Peb" pass
     * while "pebBLE1" does not; a null name gives false because equalsIgnoreCase returns false for
     * null.
     */
    private static boolean isValidName(String bdName) {
        Log.d(LOG_TAG, "isValidName() : name : " + bdName);

        if ("pebBLE".equalsIgnoreCase(bdName) || "peb".equalsIgnoreCase(bdName)) {
            Log.d(LOG_TAG, "SysaNex pebBLE or peb OK");
            return true;
        }

        return false;
    }

    /**
     * Decides by the BD name alone through isValidName; the address, UUID and scan record play no
     * part. The argument must not be null, since its name is read.
     */
    public static boolean isSysanexBeacon(Peripheral peripheral) {
        Log.d(LOG_TAG, "isSysanexBeacon() : peripheral : " + peripheral);

        boolean result = false;

        if (isValidName(peripheral.getBDName())) {
            Log.d(LOG_TAG, "SysaNex pebBLE OK");
            result = true;
        }

        return result;
    }

    /**
     * Identity is the BD address only, so two objects with the same address but different RSSI,
     * name or major compare equal. Because of the getClass check, a subclass instance never equals
     * a plain Peripheral, and final keeps subclasses from changing this rule.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Peripheral peripheral = (Peripheral) o;
        return Objects.equals(bdAddress, peripheral.getBDAddress());
    }

    /**
     * Stays consistent with equals by hashing only the address; adding 31 shifts every hash by the
     * same amount and does not change which objects collide. It expects a non-null address.
     */
    @Override
    public int hashCode() {
        return getBDAddress().hashCode() + 31;
    }

    /**
     * Peripheral 객체내의 Characteristics 객체를 정의한다.
     * <ul>
     * <li>배터리잔량, 송신출력(Tx Power), 광고신호전송설정, 펌웨어버전, 하드웨어버전, 디바이스모델,
     * 현재시간, 취침시간, LED 표시설정 값을 관리한다.</li>
     * </ul>
     */
    public static class Characteristics implements Parcelable {

        /**
         * Raw Creator that builds a Characteristics through its Parcel constructor; callers
         * receive Object and must cast.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                return new Characteristics(source);
            }

            @Override
            public Object[] newArray(int size) {
                return new Characteristics[size];
            }
        };

        private final String LOG_TAG = Characteristics.class.getSimpleName();

        private Integer batteryPercent;
        /**
         * For Nordic models this holds the Tx power itself; for any other model it holds an index
         * that TxPowerConverter maps to and from a Tx power, as getTxPower and setTxPower show.
         */
        private Integer txPower;
        private Float advertisementIntervalTime;
        private String firmwareVersion, hardwareVersion;
        private String deviceModelNumber;
        private Time currentTime;
        private SleepTime sleepTime;
        private Integer ledMode;

        public Characteristics(Parcel in) {
            readFromParcel(in);
        }

        /**
         * Reads every value once, from the two helpers, at construction. isNordic is passed to the
         * Tx power, advertising interval, current time and sleep time lookups, and prefix only to
         * the LED mode lookup. Later changes reach this object only through the setters.
         */
        public Characteristics(BluetoothInfoHelper btInfoHelper, DeviceInfoHelper deviceInfoHelper, boolean isNordic, String prefix) {
            Log.d(LOG_TAG, "constructor() is called...");

            this.txPower = btInfoHelper.getTxPower(isNordic);
            this.batteryPercent = btInfoHelper.getBatteryPercent();
            this.advertisementIntervalTime = btInfoHelper.getAdvertisingIntervalInHz(isNordic);
            this.firmwareVersion = deviceInfoHelper.getFirmwareVersion();
            this.hardwareVersion = deviceInfoHelper.getHardwareVersion();
            this.deviceModelNumber = deviceInfoHelper.getDeviceModelNumber();
            this.currentTime = btInfoHelper.getCurrentTime(isNordic);
            this.sleepTime = btInfoHelper.getSleepTime(isNordic);
            this.ledMode = btInfoHelper.getLEDMode(prefix);
        }

        @Override
        public String toString() {
            String msg = "[";
            msg += "txPower : " + this.txPower;
            msg += ", advertisementIntervalTime : " + this.advertisementIntervalTime;
            msg += ", firmwareVersion : " + this.firmwareVersion;
            msg += ", hardwareVersion : " + this.hardwareVersion;
            msg += ", deviceModelNumber : " + this.deviceModelNumber;
            msg += ", currentTime : " + this.currentTime;
            msg += ", sleepTime : " + this.sleepTime;
            msg += ", led mode : " + this.ledMode;
            msg += "]";

            return msg;
        }

        /**
         * 주변기기의 배터리잔량을 표시한다.
         *
         * @return 배터리잔량(0~100%)
         */
        public Integer getBatteryPercent() {
            return this.batteryPercent;
        }

        /**
         * 주변기기의 송신 출력(Tx Power) 설정값을 표시한다.
         *
         * @return 송신 출력(Tx Power)
         */
        public Integer getTxPower() {
            // The model number decides the form: a Nordic model returns the stored value
            // unchanged, while any other model converts the stored index back to a Tx power. So a
            // non-Nordic result depends on deviceModelNumber being set before this call.
            return DeviceInfoHelper.isNordicModel(getDeviceModelNumber()) ? this.txPower :
                    Integer.valueOf(TxPowerConverter.convertIndexToTxPower(this.txPower));
        }

        /**
         * Mirrors getTxPower: the value is stored as given for a Nordic model and converted to an
         * index otherwise, so a set followed by a get passes through the converter in both
         * directions.
         */
        public void setTxPower(int newTxPower) {
            if (DeviceInfoHelper.isNordicModel(getDeviceModelNumber())) {
                this.txPower = newTxPower;
            } else {
                this.txPower = TxPowerConverter.convertTxPowerToIndex(newTxPower);
            }
        }

        /**
         * Stores the argument with no conversion; for a non-Nordic model it must already be an
         * index, and for a Nordic model it is taken as the Tx power itself.
         */
        public void setTxPowerIndex(int txPowerIndex) {
            this.txPower = txPowerIndex;
        }

        /**
         * 주변기기의 광고신호전송 설정값을 표시한다.
         *
         * @return 주변기기의 광고신호전송 설정값
         */
        public Float getAdvertisementIntervalTime() {
            return this.advertisementIntervalTime;
        }

        public void setAdvertisementIntervalTime(float interval) {
            this.advertisementIntervalTime = interval;
        }

        /**
         * Returns firmwareVersion; there is no separate software version field.
         */
        public String getSoftwareVersion() {
            return this.firmwareVersion;
        }

        public String getHardwareVersion() {
            return this.hardwareVersion;
        }

        public String getDeviceModelNumber() {
            return this.deviceModelNumber;
        }

        public Time getCurrentTime() {
            return this.currentTime;
        }

        public void setCurrentTime(Time newTime) {
            this.currentTime = newTime;
        }

        public SleepTime getSleepTime() {
            return this.sleepTime;
        }

        public void setSleepTime(SleepTime sleepTime) {
            this.sleepTime = sleepTime;
        }

        public int getLedMode() {
            return this.ledMode;
        }

        public void setLedMode(int ledMode) {
            this.ledMode = ledMode;
        }

        /**
         * Reads in exactly the order writeToParcel writes; adding or moving a field in one method
         * without the other shifts every later value.
         */
        protected void readFromParcel(Parcel in) {
            this.batteryPercent = in.readInt();
            this.txPower = in.readInt();
            this.advertisementIntervalTime = in.readFloat();
            this.firmwareVersion = in.readString();
            this.hardwareVersion = in.readString();
            this.deviceModelNumber = in.readString();
            this.currentTime = in.readParcelable(Time.class.getClassLoader());
            this.sleepTime = in.readParcelable(SleepTime.class.getClassLoader());
            this.ledMode = in.readInt();
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.batteryPercent);
            dest.writeInt(this.txPower);
            dest.writeFloat(this.advertisementIntervalTime);
            dest.writeString(this.firmwareVersion);
            dest.writeString(this.hardwareVersion);
            dest.writeString(this.deviceModelNumber);
            dest.writeParcelable(this.currentTime, flags);
            dest.writeParcelable(this.sleepTime, flags);
            dest.writeInt(this.ledMode);
        }
    }

    /**
     * The order must mirror writeToParcel below. The proximity code is decoded as 0 Immediate, 1
     * Near and 2 Far; any other code, such as the -1 written for an unlisted value, matches no
     * case and leaves proximity unchanged, which for an object built from a parcel means null.
     * password is not read, so it stays null.
     */
    protected void readFromParcel(Parcel in) {
        this.proximityUuid = in.readString();
        this.bdName = in.readString();
        this.bdAddress = in.readString();
        this.major = in.readInt();
        this.minor = in.readInt();
        this.measuredPower = in.readInt();
        this.rssi = in.readInt();
        int proximity = in.readInt();
        switch (proximity) {
            case 0:
                this.proximity = Proximity.Immediate;
                break;
            case 1:
                this.proximity = Proximity.Near;
                break;
            case 2:
                this.proximity = Proximity.Far;
                break;
        }
        this.btDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.scanRecord = in.createByteArray();
        this.broadcastTime = in.readLong();
        this.distance = in.readDouble();
        this.characteristics = in.readParcelable(Characteristics.class.getClassLoader());
        this.isIBeacon = in.readInt() == 1;
        this.modelNumber = in.readString();
        this.manufacturerName = in.readString();
        this.needAuthentication = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the same fixed order that readFromParcel reads them; password and observers
     * are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.proximityUuid);
        dest.writeString(this.bdName);
        dest.writeString(this.bdAddress);
        dest.writeInt(this.major);
        dest.writeInt(this.minor);
        dest.writeInt(this.measuredPower);
        dest.writeInt(this.rssi);
        // Stays -1 for any Proximity value other than the three below, and readFromParcel turns
        // that back into no proximity.
        int proximity = -1;
        switch (this.proximity) {
            case Immediate:
                proximity = 0;
                break;
            case Near:
                proximity = 1;
                break;
            case Far:
                proximity = 2;
                break;
        }
        dest.writeInt(proximity);
        dest.writeParcelable(this.btDevice, flags);
        dest.writeByteArray(this.scanRecord);
        dest.writeLong(this.broadcastTime);
        dest.writeDouble(this.distance);
        dest.writeParcelable(this.characteristics, flags);
        dest.writeInt(this.isIBeacon ? 1 : 0);
        dest.writeString(this.modelNumber);
        dest.writeString(this.manufacturerName);
        dest.writeInt(this.needAuthentication);
    }
}
