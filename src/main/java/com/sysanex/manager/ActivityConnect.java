/*
 * Shows one beacon peripheral received through the launching intent, connects to it through the
 * shared CentralManager and lets the user change its settings through dialogs. init() swaps the
 * parceled peripheral for the central manager's own instance, observes it, fills the view groups
 * and starts the connection while an animated menu title shows progress. onConnectListener reports
 * the connection outcome and opens the authentication dialog when the beacon asks for it. A tapped
 * setting row opens a dialog; its OK result is routed by dialog tag to a BluetoothGattWriter,
 * whose completions arrive in accessListener, which refreshes the views and toasts on the UI
 * thread. onDestroy detaches the observer, disconnects and stops the animation timer.
 */
package com.sysanex.manager;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.sysanex.manager.dialog.DialogAuthentication;
import com.sysanex.manager.dialog.DialogLEDMode;
import com.sysanex.manager.dialog.DialogSettingAdvertisementInterval;
import com.sysanex.manager.dialog.DialogSettingBdname;
import com.sysanex.manager.dialog.DialogSettingCurrentTime;
import com.sysanex.manager.dialog.DialogSettingMajor;
import com.sysanex.manager.dialog.DialogSettingMinor;
import com.sysanex.manager.dialog.DialogSettingPassword;
import com.sysanex.manager.dialog.DialogSettingSleepTime;
import com.sysanex.manager.dialog.DialogSettingTxPower;
import com.sysanex.manager.dialog.DialogSettingUUID;
import com.sysanex.manager.dialog.OnClickListener;
import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.central.CentralManager;
import com.sysanex.sdk.peripheral.OnConnectListener;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralAccessListener;
import com.sysanex.sdk.peripheral.PeripheralChangeEvent;
import com.sysanex.sdk.peripheral.PeripheralEvent;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.Time;
import com.sysanex.sdk.utils.DeviceInfoHelper;

import java.lang.reflect.Method;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * 비콘 연결 & 설정 화면.
 *
 */

@ContentView(R.layout.activity_connect)
public class ActivityConnect extends RoboFragmentActivity implements Observer, View.OnClickListener {

	private final String TAG = ActivityConnect.class.getSimpleName();
	/**
	 * Ids passed to showDialogFragment(), where each one is a switch case label, so the values
	 * must stay distinct; a duplicate would not compile.
	 */
	private final int DIALOG_AUTHENTICATION = 0;
	private final int DIALOG_SETTING_ADVERTISEMENT_INTERVAL = 1;
	private final int DIALOG_SETTING_TXPOWER = 2;
	private final int DIALOG_SETTING_MAJOR = 3;
	private final int DIALOG_SETTING_MINOR = 4;
	private final int DIALOG_SETTING_UUID = 5;
	private final int DIALOG_SETTING_PASSWORD = 6;
	private final int DIALOG_SETTING_CURRENT_TIME = 7;
	private final int DIALOG_SETTING_SLEEP_TIME = 8;
	private final int DIALOG_SETTING_BDNAME = 9;
	private final int DIALOG_LED_MODE = 10;

	@InjectView(R.id.text_major_value) TextView textMajor;
	@InjectView(R.id.text_minor_value) TextView textMinor;
	@InjectView(R.id.text_rssi_value) TextView textRssi;
	@InjectView(R.id.text_measured_power_value) TextView textMeasuredPower;
	@InjectView(R.id.text_distance_value) TextView textDistance;
	@InjectView(R.id.text_proximity_value) TextView textProximity;
	@InjectView(R.id.text_current_time_value) TextView textCurrentTime;
	@InjectView(R.id.text_sleep_time_value) TextView textSleepTime;
	/**
	 * Used only to post the "disconnected" menu title 200 ms after a disconnect or connection
	 * error.
	 */
	@Inject Handler handler;
	/**
	 * Shown in place of any peripheral value that is null or equal to the sentinel the code checks
	 * for it.
	 */
	@InjectResource(R.string.unknown) private String unknown;
	@InjectResource(R.string.unit_dbm) private String unitDBM;
	@InjectResource(R.string.unit_distance) private String unitDistance;

	/**
	 * Singleton from CentralManager.getInstance(); every connect, disconnect, scan and GATT writer
	 * call on this screen goes through it.
	 */
	private CentralManager centralManager;
	/**
	 * Replaced in getDataFromIntent() by the instance the central manager holds for the same
	 * address; that instance is the one observed and displayed.
	 */
	private Peripheral peripheral;
	
	/**
	 * One Toast is reused with setText() then show(), so each new message replaces the text of the
	 * current toast.
	 */
	private Toast toast;
	/**
	 * Null until onCreateOptionsMenu() runs; its title is the connection status (connecting dots,
	 * connected, disconnected).
	 */
	private MenuItem connectMenuItem;
	/**
	 * Non-null only while the connecting animation runs; the animation ticks check it to know
	 * whether they should still change the title.
	 */
	private Timer connectingAniTimer;

	/**
	 * super.onCreate() comes first because RoboGuice sets the content view and injects the fields
	 * there, and init() reads those views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The connect item is disabled and afterwards only its title is changed, so it serves as a
		// status label rather than a button.
		getMenuInflater().inflate(R.menu.connect_activity_actionbar, menu);
		connectMenuItem = menu.findItem(R.id.connect);
		connectMenuItem.setEnabled(false);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The order matters: the toast must exist before getDataFromIntent() can report an error, and
	 * centralManager must be set before it looks up the peripheral by address.
	 */
	private void init() {
		// 토스트 인스턴스 생성
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		
		// 센트럴 매니저 인스턴스 생성
		setCentralManager();
		
		// 이전 액티비티에서 전달한 데이터를 받아옴
		getDataFromIntent();
		// finish() inside getDataFromIntent() does not end this method, so without this return
		// setViews() would dereference a null peripheral.
		if (peripheral == null) {
			return;
		}
		
		// 화면 초기 설정
		setViews();
		
		// 선택된 비콘에 연결을 시작 (connect)
		// 관련 콜백 : peripheral OnConnectListener
		connect();
	}
	
	/**
	 * Listens for device discovery and bond state changes; both are handled in bluetoothReceiver.
	 */
	protected void registerReceiver() {
		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(bluetoothReceiver, filter); 
	}
	
	/**
	 * 센트럴 매니저의 인스턴스를 받아옴
	 */
	private void setCentralManager() {
		centralManager = CentralManager.getInstance();
	}
	
	/**
	 * 인텐트에서 전달한 피어리퍼럴(비콘) 오브젝트를 받아옴 
	 */
	private void getDataFromIntent() {
		// The "peripheral" extra is a parceled Peripheral; it is null when the launching intent
		// did not include it.
		peripheral = getIntent().getParcelableExtra("peripheral");
		
		if (peripheral == null) {
			toast.setText(R.string.error_null_peripheral);
			toast.show();
			finish();
			return;
		}
		
		// 선택된 피어리퍼럴을 센트럴 매니저로부터 가져옴
		// 가져온 피어리퍼럴 비콘 오브젝트를 배운(observable) 클래스로 등록함
		// notify() -> 오브젝트에서 변경이 일어나면 해당 함수 호출함
		peripheral = centralManager.getPeripheral(peripheral.getBDAddress());
		peripheral.addObserver(this);
		Ln.d("getDataFromIntent() : peripheral : " + peripheral.hashCode());
	}

	/**
	 * 액티비티의 뷰를 세팅함
	 */
	private void setViews() {
		// Groups 2 and 3 fill nothing while the peripheral has no characteristics, so before the
		// first read only group 1 and the password row show content.
		setGroup1();
		setGroup2();
		setGroup3();
		setGroup4();
	}

	/**
	 * The title animation starts before the connect call so that the progress dots are shown while
	 * the connection is pending.
	 */
	private void connect() {
		// 메뉴 아이템에 애니메이션 시작 $ 메뉴 아이템 설정	
		startConnectingAnimation();
		
		// 피어리퍼럴과 연결을 시도함
		// 연결 성공 후 콜백 -> OnConnectListener.onConnected()
		// 연결 실패 후 콜백 -> OnConnectListener.onError()
		centralManager.connect(peripheral, onConnectListener);
	}

	/**
	 * 피어리퍼럴(비콘)에서 읽은 값들 셋팅
	 */
	private void setGroup1() {
		// Rereads every value from the peripheral on each call; it runs at setup, after each
		// connection, every write or read completion and every observer update, and registering
		// the click listeners again each time is harmless.
		TextView textUUID = (TextView) findViewById(R.id.text_uuid_value);
		
		// 피어리퍼럴에서 읽은 UUID값 셋팅
		String uuidStr = peripheral.getProximityUUID() == null ? unknown : peripheral.getProximityUUID();
		textUUID.setText(uuidStr);

		TextView textBDName = (TextView) findViewById(R.id.text_bdname_value);
		
		// 피어리퍼럴에서 읽은 BDName 셋팅
		String bdNameStr = peripheral.getBDName() == null ? unknown : peripheral.getBDName();
		textBDName.setText(bdNameStr);

		TextView textBDAddress = (TextView) findViewById(R.id.text_bdaddress_value);
		
		// 피어리퍼럴 MAC address 셋팅
		textBDAddress.setText(peripheral.getBDAddress());

		// 피어리퍼럴 major 셋팅
		String majorStr = peripheral.getMajor() == -1 ? unknown : String.valueOf(peripheral.getMajor());
		textMajor.setText(majorStr);

		// 피어리퍼럴 minor 셋팅
		String minorStr = peripheral.getMinor() == -1 ? unknown : String.valueOf(peripheral.getMinor());
		textMinor.setText(minorStr);
		// RSSI is shown as reported with the dBm unit appended, with no unknown check.
		textRssi.setText(peripheral.getRssi() + unitDBM);
		
		// 피어리퍼럴 measured power(1M 떨어졌을 당시의 Signal strength) 설정
		String measuredPower = peripheral.getMeasuredPower() == -999 ? unknown : String.valueOf(peripheral.getMeasuredPower());
		textMeasuredPower.setText(measuredPower + unitDBM);
		
		// 피어리퍼럴 상대적인 거리 셋팅	
		String distance = peripheral.getMeasuredPower() == -999 ? unknown : peripheral.getDistance() + unitDistance;
		textDistance.setText(distance);

		// 피어리퍼럴과의 상대적인 거리 값에 따라 값 설정 (close, immediate...)
				
		String proximity = peripheral.getMeasuredPower() == -999 ? unknown : peripheral.getProximity().toString();
		textProximity.setText(proximity);

		
		ViewGroup uuid = (ViewGroup) findViewById(R.id.layout_uuid);
		uuid.setOnClickListener(this);
		
		ViewGroup major = (ViewGroup) findViewById(R.id.layout_major);
		major.setOnClickListener(this);
		
		ViewGroup minor = (ViewGroup) findViewById(R.id.layout_minor);
		minor.setOnClickListener(this);
		
		ViewGroup bdName = (ViewGroup) findViewById(R.id.layout_bdname);
		bdName.setOnClickListener(this);
		
		// Only Nordic models get the arrow image on the BDName row.
		if(DeviceInfoHelper.isNordicModel(peripheral.getModelNumber()))
		{
			findViewById(R.id.image_next10).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_bdname).setClickable(true);
		}
	}

	/**
	 * 피어리퍼럴(비콘)에서 읽은 설정 값들 셋팅
	 */
	private void setGroup2() {
		// When characteristics are null this whole group is skipped and the rows keep the values
		// and visibility from the layout.
		if (peripheral.getCharacteristics() != null) {
			Ln.d("setGroup2() : characteristics : %s", peripheral.getCharacteristics());
			
			// 피어리퍼럴 txpower 설정
			TextView textTxPower = (TextView) findViewById(R.id.text_txpower_value);
			textTxPower.setText(peripheral.getCharacteristics().getTxPower() + unitDBM);
			
			// 피어리퍼럴 ad time interval 설정(Hz)
			TextView textADTimeInterval = (TextView) findViewById(R.id.text_interval_value);
			// The advertisement interval is printed with an "Hz" suffix, for example 10.0 becomes
			// "10.0Hz".
			textADTimeInterval.setText(peripheral.getCharacteristics().getAdvertisementIntervalTime() + "Hz");

			// 피어리퍼럴 배터리 % 설정
			TextView textBatteryLevel = (TextView) findViewById(R.id.text_battery_level_value);
			textBatteryLevel.setText(peripheral.getCharacteristics().getBatteryPercent() + "%");
			
			ViewGroup txPower = (ViewGroup) findViewById(R.id.layout_txpower);
			txPower.setOnClickListener(this);
			
			ViewGroup advertisementTimeInterval = (ViewGroup) findViewById(R.id.layout_advertisement_time_interval);
			advertisementTimeInterval.setOnClickListener(this);
			
			// nordic model only
			if (DeviceInfoHelper.isNordicModel(peripheral.getModelNumber()))
			{
				// Among Nordic models, LB2050 has no current time or sleep time rows; for it the
				// battery row is hidden instead.
				if(peripheral.getModelNumber().equalsIgnoreCase("LB2050") == false)	
				{
					// 피어리퍼럴 시간, sleep time 설정
					// 피어리퍼럴에서 읽은 값들이 nullable 이거나 알 수 없는(unknown) 값들 -> 일단 default로 셋팅(hidden)
					// 읽을 수 있는 값들 셋팅
					findViewById(R.id.delimeter_line1).setVisibility(View.VISIBLE);
					findViewById(R.id.delimeter_line2).setVisibility(View.VISIBLE);
					View currentTime = findViewById(R.id.layout_current_time);
					View sleepTime = findViewById(R.id.layout_sleep_time);
	
					Peripheral.Characteristics characteristics = peripheral.getCharacteristics();
					currentTime.setVisibility(View.VISIBLE);
					sleepTime.setVisibility(View.VISIBLE);
					
					// A short tap reaches onClick() and opens the time dialog; a long press reads
					// the time back from the beacon instead.
					currentTime.setOnClickListener(this);
					// Returning true consumes the long press, so the normal click dialog does not
					// also open. The time that is read back arrives as READ_CURRENT_TIME in
					// onReadingCompleted().
					currentTime.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {
								if (!centralManager.isConnected()) {
									toast.setText(R.string.error_is_not_connected);
									toast.show();
								} else { 
									BluetoothGattWriter writer = centralManager.getBluetoothGattWriter();
									writer.setPeripheralAccessListener(accessListener);
									writer.readCurrentTime();
								}
								return true;
							}
						});
					sleepTime.setOnClickListener(this);
					
					// 피어리퍼럴 시간 값 셋팅
					textCurrentTime.setText(getZeroPaddedNumber(characteristics.getCurrentTime().getHour()) + ":" + getZeroPaddedNumber(characteristics.getCurrentTime().getMinute()));
					
					// 피어리퍼럴 sleepTime 값 셋팅
					textSleepTime.setText((characteristics.getSleepTime().isEnabled() ? "enabled  " : "disabled  ")

							+ getZeroPaddedNumber(characteristics.getSleepTime().getStartTimeHour()) + ":" + getZeroPaddedNumber(characteristics.getSleepTime().getStartTimeMinute())
							+ "~"
							+ getZeroPaddedNumber(characteristics.getSleepTime().getEndTimeHour()) + ":" + getZeroPaddedNumber(characteristics.getSleepTime().getEndTimeMinute()));
				}
				else
				{
					findViewById(R.id.layout_battery_level).setVisibility(View.GONE);
				}
			}
			
			// This check sits outside the Nordic branch, so the LED row depends only on the model
			// number being LB2050.
			if(peripheral.getModelNumber().equalsIgnoreCase("LB2050"))
			{
				// led mode
				View ledModeLayout = findViewById(R.id.layout_led_mode);
				ledModeLayout.setVisibility(View.VISIBLE);
				ledModeLayout.setOnClickListener(this);
				
				Peripheral.Characteristics characteristics = peripheral.getCharacteristics();
				int mode = characteristics.getLedMode();
				String strMode;
				
				// Modes -1 to 2 have their own labels; any other value is shown as "error".
				switch(mode)
				{
				case -1:
					strMode = "not supported";
					break;
				case 0:
					strMode = "turn off[mode : 0]";
					break;
				case 1:
					strMode = "turn on[mode : 1]";
					break;
				case 2:
					strMode = "turn on and make blink[mode : 2]";
					break;
				default:
					strMode = "error";
					break;
				}
				
				TextView ledModeTextVew = (TextView) findViewById(R.id.text_led_mode_value);
				ledModeTextVew.setText(strMode);
			}
		}
	}
	
	/**
	 * Pads only 0 to 9 to two digits: 7 gives "07", 12 gives "12", and a negative number such as
	 * -3 stays "-3".
	 */
	protected String getZeroPaddedNumber(int num) {		
		return num >= 0 && num <= 9 ? "0" + String.valueOf(num) : String.valueOf(num);
	}

	/**
	 * Version values come from the characteristics, so nothing is set until they are present;
	 * model number and manufacturer rows are shown only for Nordic models.
	 */
	private void setGroup3() {
		if (peripheral.getCharacteristics() != null) { 
			// 피어리퍼럴 hardware 버전 셋팅
			TextView textHardwareVersion = (TextView) findViewById(R.id.text_hardware_version_value);
			textHardwareVersion.setText(peripheral.getCharacteristics().getHardwareVersion());
			
			// 피어리퍼럴 firmware 버전 셋팅
			TextView textFirmwareVersion = (TextView) findViewById(R.id.text_firmware_version_value);
			textFirmwareVersion.setText(peripheral.getCharacteristics().getSoftwareVersion());
			
			// nordic model only
			if (DeviceInfoHelper.isNordicModel(peripheral.getModelNumber())) {
				findViewById(R.id.layout_model_number).setVisibility(View.VISIBLE);
				findViewById(R.id.delimeter_line3).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_manufacturer_name).setVisibility(View.VISIBLE);
				findViewById(R.id.delimeter_line4).setVisibility(View.VISIBLE);
				
				TextView textModelNumber = (TextView) findViewById(R.id.text_model_number_value);
				textModelNumber.setText(peripheral.getModelNumber());
				TextView textManufacturerName = (TextView) findViewById(R.id.text_manufacturer_name_value);
				textManufacturerName.setText(peripheral.getManufacturerName());
			}
		}
	}

	/**
	 * The password row is wired even without characteristics, since its dialog is opened without a
	 * current value.
	 */
	private void setGroup4() {
		ViewGroup password = (ViewGroup) findViewById(R.id.layout_password);
		password.setOnClickListener(this);
	}

	/**
	 * Set on the GATT writer before each write or read; every callback moves its view and toast
	 * work into runOnUiThread, since those may only be touched on the UI thread.
	 */
	private PeripheralAccessListener accessListener = new PeripheralAccessListener() {
		// Maps the finished write to a message, runs any follow-up the write needs, then refreshes
		// groups 1 to 3 so the new value is shown.
		@Override
		public void onChangingCompleted(final Peripheral peripheral, final PeripheralChangeEvent writeEvent) {
			Ln.d("accessListener.onChangingCompleted() : peripheral : " + peripheral + ", writeEvent : " + writeEvent);
			// Left null for an unlisted event, which still refreshes the views but shows no toast.
			String changeMessage = null;
			
			// An event code not listed gives no toast.
			switch (writeEvent.getEvent()) {
			case PeripheralChangeEvent.CHANGE_MAJOR:
				changeMessage = "Changing major";
				break;
			case PeripheralChangeEvent.CHANGE_MINOR:
				changeMessage = "Changing minor";
				break;
			case PeripheralChangeEvent.CHANGE_PASSWORD:
				changeMessage = "Changing password";
				break;
			case PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL:
				changeMessage = "Changing advertisement interval";
				break;
			case PeripheralChangeEvent.CHANGE_TX_POWER:
				changeMessage = "Changing txPower";
				// On Nordic models, a txPower change is followed by a measured power read. Its
				// result arrives as READ_MEASURED_POWER in onReadingCompleted(), which refreshes the
				// distance and proximity values.
				if(DeviceInfoHelper.isNordicModel(peripheral.getModelNumber()))
				{
					centralManager.getBluetoothGattWriter().readMeasuredPower();
				}
				break;
			case PeripheralChangeEvent.CHANGE_PROXIMITY_UUID:
				changeMessage = "Changing uuid";
				break;
			case PeripheralChangeEvent.CHANGE_CURRENT_TIME:
				changeMessage = "Changing current time";
				break;
			case PeripheralChangeEvent.CHANGE_SLEEP_TIME:
				changeMessage = "Changing sleep time";
				break;
			case PeripheralChangeEvent.CHANGE_BDNAME:
				changeMessage = "Changing bdname";
				// A scan already running is stopped and started again after a name change; a
				// stopped scan stays stopped.
				if(centralManager.isScanning())
				{
					centralManager.stopScanning();
					centralManager.startScanning();
				}
				break;
			case PeripheralChangeEvent.CHANGE_LED_MODE:
				changeMessage = "Changing led mode";
				break;
			default:
				break;
			}
			
			// Copied into a final local so the anonymous Runnable can capture it.
			final String changeMsg = changeMessage;

			runOnUiThread(new Runnable() {
				@Override
				public void run(){
					setGroup1();
					setGroup2();
					setGroup3();
					if (changeMsg != null) {
						toast.setText(changeMsg + " succeeded...");
						toast.show();
					}
				}
			});
		}

		// A failed write changes no value, so only a toast is shown and no view group is
		// refreshed.
		@Override
		public void onChangingFailed(final Peripheral peripheral, final PeripheralChangeEvent writeEvent) {
			Ln.d("accessListener.onChangingFailed() : peripheral : " + peripheral + ", writeEvent : " + writeEvent);
			String changeMessage = null;
			
			switch (writeEvent.getEvent()) {
			case PeripheralChangeEvent.CHANGE_MAJOR:
				changeMessage = "Changing major";
				break;
			case PeripheralChangeEvent.CHANGE_MINOR:
				changeMessage = "Changing minor";
				break;
			case PeripheralChangeEvent.CHANGE_PASSWORD:
				changeMessage = "Changing password";
				break;
			case PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL:
				changeMessage = "Changing advertisement interval";
				break;
			case PeripheralChangeEvent.CHANGE_TX_POWER:
				changeMessage = "Changing txPower";
				break;
			case PeripheralChangeEvent.CHANGE_PROXIMITY_UUID:
				changeMessage = "Changing uuid";
				break;
			case PeripheralChangeEvent.CHANGE_CURRENT_TIME:
				changeMessage = "Changing current time";
				break;
			case PeripheralChangeEvent.CHANGE_SLEEP_TIME:
				changeMessage = "Changing sleep time";
				break;
			case PeripheralChangeEvent.CHANGE_BDNAME:
				changeMessage = "Changing bdname";
				break;
			case PeripheralChangeEvent.CHANGE_LED_MODE:
				changeMessage = "Changing led mode";
				break;
			default:
				break;
			}
			
			final String changeMsg = changeMessage;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (changeMsg != null) {
						toast.setText(changeMsg + " failed...");
						toast.show();
					}
				}
			});			
		}

		// Kept for the listener interface; these show fixed string resources and refresh nothing.
		@Override
		@Deprecated
		public void onPasswordChangingCompleted(Peripheral peripheral) {
			Ln.d("accessListener.onPasswordChangingCompleted() : peripheral : " + peripheral);
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					toast.setText(R.string.toast_password_change_success);
					toast.show();
				}
			});			
		}

		@Override
		@Deprecated
		public void onPasswordChangingFailed(Peripheral peripheral) {
			Ln.d("accessListener.onPasswordChangingFailed() : peripheral : " + peripheral);
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					toast.setText(R.string.toast_password_change_failure);
					toast.show();
				}
			});			
		}

		// After a connection that needed authentication, this is where the connecting animation
		// ends and the title becomes "connected".
		@Override
		public void onAuthenticatingCompleted(Peripheral peripheral) {
			Ln.d("accessListener.onAuthenticatingCompleted() : peripheral : " + peripheral);
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopConnectingAnimation();
					connectMenuItem.setTitle(R.string.actionbar_connected);
					toast.setText(R.string.toast_authorization_success);
					toast.show();
				}
			});			
		}

		// Only a toast is shown here; the menu title is left as it is.
		@Override
		public void onAuthenticatingFailed(Peripheral peripheral) {
			Ln.d("accessListener.onAuthenticatingFailed() : peripheral : " + peripheral);
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					toast.setText(R.string.toast_authorization_failure);
					toast.show();
				}
			});			
		}

		// Refreshes groups 1 to 3 so the read value appears; for example the measured power read
		// after a Nordic txPower change updates distance and proximity through setGroup1().
		@Override
		public void onReadingCompleted(Peripheral peripheral, final PeripheralEvent event) {
			Ln.d("accessListener.onReadingCompleted() : peripheral : " + peripheral);
			
			String changeMessage = null;
			
			switch (event.getEvent()) {
			case PeripheralEvent.READ_CURRENT_TIME:
				changeMessage = "Reading current time";
				break;
			case PeripheralEvent.READ_MEASURED_POWER:
				changeMessage = "Reading measured power";
				break;
			default:
				break;
			}
			
			final String changeMsg = changeMessage;

			runOnUiThread(new Runnable() {
				@Override
				public void run(){
					setGroup1();
					setGroup2();
					setGroup3();
					if (changeMsg != null) {
						toast.setText(changeMsg + " succeeded...");
						toast.show();
					}
				}
			});			
		}

		// Like onChangingFailed(), only a toast is shown; an unlisted event shows nothing.
		@Override
		public void onReadingFailed(Peripheral peripheral, final PeripheralEvent event) {
			Ln.d("accessListener.onReadingFailed() : peripheral : " + peripheral);
			String changeMessage = null;
			
			switch (event.getEvent()) {
			case PeripheralEvent.READ_CURRENT_TIME:
				changeMessage = "Reading current time";
				break;
			case PeripheralEvent.READ_MEASURED_POWER:
				changeMessage = "Reading measured power";
				break;
			default:
				break;
			}
			
			final String changeMsg = changeMessage;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run(){
					if (changeMsg != null) {
						toast.setText(changeMsg + " failed...");
						toast.show();
					}
				}
			});			
		}
	};

	/**
	 * (비콘)피어리퍼럴 설정 이벤트 핸들러
	 */
	private OnClickListener dialogOnClickListener = new OnClickListener() {
		
		// Handles the OK result of every settings dialog; the dialog's tag, given in
		// showDialogFragment(), picks which writer call receives the result.
		@Override
		public void onOkayButtonClicked(DialogFragment dialogFragment, Object result) {

			// The connection may have dropped while the dialog was open; then the result is
			// dropped and only the error toast appears.
			if (centralManager.isConnected() == false) {
				toast.setText(R.string.error_is_not_connected);
				toast.show();
			} else {
				final String tag = dialogFragment.getTag();
				final BluetoothGattWriter writer = centralManager.getBluetoothGattWriter();			
				// Attached before each call so that the completion or failure of this request
				// reaches accessListener.
				writer.setPeripheralAccessListener(accessListener);
							
				// The result's type depends on the dialog: String for authentication, UUID,
				// password and BDName; String text parsed with Integer.parseInt for major and
				// minor, which throws NumberFormatException on non-numeric text; Integer for
				// txPower and LED mode; Float for the interval; Time and SleepTime for the two
				// time dialogs.
				if (tag.equals(DialogAuthentication.TAG)) {
					// peripheral 인증 메서드
					writer.authenticate((String)result);
				} else if (tag.equals(DialogSettingMajor.TAG)) {
					// peripheral major 설정 메서드
					writer.changeMajor(Integer.parseInt((String)result));
				} else if (tag.equals(DialogSettingMinor.TAG)) {
					// peripheral minor 설정 메서드
					writer.changeMinor(Integer.parseInt((String)result));
				} else if (tag.equals(DialogSettingUUID.TAG)) {
					// peripheral UUID 설정 메서드
					writer.changeProximityUUID((String)result);
				} else if (tag.equals(DialogSettingTxPower.TAG)) {
					// peripheral txpower 설정 메서드
					writer.changeTxPower((Integer)result);
				} else if (tag.equals(DialogSettingAdvertisementInterval.TAG)) {
					// peripheral 주파수(frequency) 설정 메서드
					writer.changeAdvertisementTimeInterval((Float)result);
				} else if (tag.equals(DialogSettingPassword.TAG)) {
					// peripheral 패스워드 설정 메서드
					writer.changePassword((String)result);
				} else if (tag.equals(DialogSettingCurrentTime.TAG)) {
					// peripheral 시간(현재 시간) 설정 메서드
					writer.changeCurrentTime((Time) result);
				} else if (tag.equals(DialogSettingSleepTime.TAG)) {
					// peripheral sleep time 설정 메서드
					writer.changeSleepTime((SleepTime) result);
				} else if (tag.equals(DialogSettingBdname.TAG)) {
					// peripheral BDName 설정 메서드
					writer.changeBdName((String)result);
				} else if (tag.equals(DialogLEDMode.TAG)) {
					writer.changeLEDMode((Integer)result);
				}
			}
		}

		// Cancelling makes no writer call, so the peripheral is left unchanged.
		@Override
		public void onCancelButtonClicked(DialogFragment dialogFragment, Object result) { 
			final String tag = dialogFragment.getTag();
			if (tag.equals(DialogAuthentication.TAG)) {
			}
			
		}

	};

	/**
	 * Peripheral(비콘) 상태 모니터링 콜백
	 */
	private OnConnectListener onConnectListener = new OnConnectListener() {
		// Connection outcome callbacks; each one moves its work to the UI thread with
		// runOnUiThread.
		@Override
		public void onDisconnected(Peripheral peripheral) {
			// Tells the central manager to disconnect, stops the progress dots and sets the
			// "disconnected" title 200 ms later through handler.
			Ln.d("onDisconnected() : peripheral : " + peripheral);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (centralManager != null) {
						// 센트럴 매니저에서 연결 중단(disconnect)
						// 관련 콜백 : peripheral OnConnectListener
						centralManager.disconnect();
					}
					
					toast.setText(R.string.error_disconneted);
					toast.show();
						
					try {
						// 메뉴 아이템에 보여지는 애니메이션 중단
						stopConnectingAnimation();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								connectMenuItem.setTitle(R.string.actionbar_disconnected);
							}
						}, 200);
					} catch (Exception e) {
						Ln.e(e, "onDisconnected() : exception : " + e.getMessage());
					}
				}
			});
		}

		// Same UI handling as onDisconnected() but without the disconnect call.
		@Override
		public void onError(Peripheral peripheral) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					toast.setText(R.string.error_connection_wrong);
					toast.show();
					
					try {
						stopConnectingAnimation();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								connectMenuItem.setTitle(R.string.actionbar_disconnected);
							}
						}, 200);

					} catch (Exception e) {
						Ln.e(e, "onError() : exception : " + e.getMessage());
					}
				}
			});
		}

		// The groups are refreshed first so the values read on connect appear; when authentication
		// is needed the animation keeps running until onAuthenticatingCompleted().
		@Override
		public void onConnected(Peripheral peripheral, final boolean needAuthentication) {
			runOnUiThread(new Runnable() {
				@Override
				public void run(){
					// Any exception during the refresh is logged and not rethrown, so it does not
					// reach the UI thread's caller.
					try {
						setGroup1();
						setGroup2();
						setGroup3();
						if (needAuthentication == true) {
							showDialogFragment(DIALOG_AUTHENTICATION);
						} else {
							toast.setText(R.string.toast_connected);
							toast.show();
							stopConnectingAnimation();
							connectMenuItem.setTitle(R.string.actionbar_connected);
						}
					} catch (Exception e) {
						Ln.e(e, "onConnected() : exception : " + e.getMessage());
					}
				}
			});
		}
	};

	/**
	 * 위젯 각각의 이벤트를 핸들링(버튼 클릭...)
	 */
	
	@Override
	public void onClick(View v) {
		// Every row tap is checked against the connection first; dialogs that need characteristics
		// return in showDialogFragment() without showing when they are null, so those taps do
		// nothing visible.
		Ln.d("onClick() : v : " + v);
		
		if (centralManager.isConnected() == false) {
			toast.setText(R.string.error_is_not_connected);
			toast.show();
		} else {
			switch (v.getId()) {
			case R.id.layout_uuid:
				showDialogFragment(DIALOG_SETTING_UUID);
				
				break;
			case R.id.layout_bdname:
				showDialogFragment(DIALOG_SETTING_BDNAME);
				break;
			case R.id.layout_major:
				showDialogFragment(DIALOG_SETTING_MAJOR);
				break;
			case R.id.layout_minor:
				showDialogFragment(DIALOG_SETTING_MINOR);
				
				break;
			case R.id.layout_txpower:
				showDialogFragment(DIALOG_SETTING_TXPOWER);
				break;
			case R.id.layout_advertisement_time_interval:
				showDialogFragment(DIALOG_SETTING_ADVERTISEMENT_INTERVAL);
				break;
			case R.id.layout_current_time:
				showDialogFragment(DIALOG_SETTING_CURRENT_TIME);
				break;
			case R.id.layout_sleep_time:
				showDialogFragment(DIALOG_SETTING_SLEEP_TIME);
				break;
			case R.id.layout_led_mode:
				showDialogFragment(DIALOG_LED_MODE);
				break;
			case R.id.layout_password:
				showDialogFragment(DIALOG_SETTING_PASSWORD);		
				break;
			}		
		}
	}
	/**
	 * While a device is bonding, looks up the BluetoothDevice methods convertPinToBytes and setPin
	 * through reflection and sets the fixed PIN string; any failure, such as a missing method, is
	 * only logged.
	 */
	private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Ln.d("onReceive() : %s", action);
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Ln.d("onReceive() : bond state : %d", device.getBondState());
				if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
					// 페어링 중이면 PIN 을 리플렉션으로 설정
					try {
						Method m = BluetoothDevice.class.getMethod(
								"convertPinToBytes", String.class);
						byte[] pinBytes = (byte[]) m.invoke(device, "000000");
						m = BluetoothDevice.class.getMethod("setPin", byte[].class);
						boolean flag = (Boolean) m.invoke(device, pinBytes);
						Ln.d("onReceive() : success : " + flag);
					} catch (Exception e) {
						Ln.e(e);
					}
				}
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			}
		}
	};
	/**
	 * 각 DialogFragment 관련 메서드
	 */

	private void showDialogFragment(int id) {
		// Builds the dialog for the id with the peripheral's current value in its arguments,
		// attaches dialogOnClickListener and shows it under the dialog class's TAG, which
		// onOkayButtonClicked() later compares to route the result.
		Ln.d("showDialogFragment() : id : " + id);
		
		switch (id) {
		case DIALOG_AUTHENTICATION: {
			DialogAuthentication dialog = new DialogAuthentication();
			dialog.setOnClickListener(dialogOnClickListener);
			dialog.show(getSupportFragmentManager(), DialogAuthentication.TAG);
			break;
		}
		case DIALOG_SETTING_ADVERTISEMENT_INTERVAL: {
			if (peripheral.getCharacteristics() == null) {
				return;
			}
			DialogSettingAdvertisementInterval dialog = new DialogSettingAdvertisementInterval();
			Bundle arguments = new Bundle();
			arguments.putFloat("interval", peripheral.getCharacteristics().getAdvertisementIntervalTime());
			arguments.putString("beacon_model", peripheral.getModelNumber());
			dialog.setArguments(arguments);
			dialog.setOnClickListener(dialogOnClickListener);
			dialog.show(getSupportFragmentManager(), DialogSettingAdvertisementInterval.TAG);
			break;
		}
		case DIALOG_SETTING_TXPOWER: {
			if (peripheral.getCharacteristics() == null) {
				return;
			}
			DialogSettingTxPower dialog = new DialogSettingTxPower();
			Bundle arguments = new Bundle();
			// The value passed under "txpower_index" is the same getTxPower() value that
			// setGroup2() shows with the dBm unit.
			arguments.putInt("txpower_index", peripheral.getCharacteristics().getTxPower());
			arguments.putString("beacon_model", peripheral.getModelNumber());
			dialog.setArguments(arguments);
			dialog.setOnClickListener(dialogOnClickListener);
			dialog.show(getSupportFragmentManager(), DialogSettingTxPower.TAG);
			break;
		}
		case DIALOG_SETTING_MAJOR: {
			DialogSettingMajor dialog = new DialogSettingMajor();
			Bundle arguments = new Bundle();
			arguments.putInt("major", peripheral.getMajor());
			dialog.setArguments(arguments);
			dialog.setOnClickListener(dialogOnClickListener);
			dialog.show(getSupportFragmentManager(), DialogSettingMajor.TAG);
			break;
		}
		case DIALOG_SETTING_MINOR: {
			DialogSettingMinor dialog = new DialogSettingMinor();
			Bundle arguments = new Bundle();
			arguments.putInt("minor", peripheral.getMinor());
			dialog.setArguments(arguments);
			dialog.setOnClickListener(dialogOnClickListener);
			dialog.show(getSupportFragmentManager(), DialogSettingMinor.TAG);
			break;
		}
		case DIALOG_SETTING_UUID: {
			DialogSettingUUID dialog = new DialogSettingUUID();
			Bundle arguments = new Bundle();
			arguments.putString("uuid", peripheral.getProximityUUID());
			dialog.setArguments(arguments);
			dialog.setOnClickListener(dialogOnClickListener);
			dialog.show(getSupportFragmentManager(), DialogSettingUUID.TAG);
			break;
		}
		case DIALOG_SETTING_PASSWORD: {
			DialogSettingPassword dialog = new DialogSettingPassword();
			dialog.setOnClickListener(dialogOnClickListener);
			dialog.show(getSupportFragmentManager(), DialogSettingPassword.TAG);
			break;
		}
		case DIALOG_SETTING_CURRENT_TIME: {
			if (peripheral.getCharacteristics() == null) {
				return;
			}
			DialogSettingCurrentTime dialog = new DialogSettingCurrentTime();
			Bundle arguments = new Bundle();
			arguments.putParcelable("current_time", peripheral.getCharacteristics().getCurrentTime());
			dialog.setArguments(arguments);
			dialog.setOnClickListener(dialogOnClickListener);
			dialog.show(getSupportFragmentManager(), DialogSettingCurrentTime.TAG);
			break;
		}
		case DIALOG_SETTING_SLEEP_TIME: {
			if (peripheral.getCharacteristics() == null) {
				return;
			}
			DialogSettingSleepTime dialog = new DialogSettingSleepTime();
			Bundle arguments = new Bundle();
			arguments.putParcelable("sleep_time", peripheral.getCharacteristics().getSleepTime());
			dialog.setArguments(arguments);
			dialog.setOnClickListener(dialogOnClickListener);
			dialog.show(getSupportFragmentManager(), DialogSettingSleepTime.TAG);
			break;
		}
		case DIALOG_SETTING_BDNAME:
		{
			if (peripheral.getCharacteristics() == null) 
				return;
			DialogSettingBdname dialog = new DialogSettingBdname();
			Bundle args = new Bundle();
			args.putString("bdname", peripheral.getBDName());
			dialog.setArguments(args);
			dialog.setOnClickListener(dialogOnClickListener);
			dialog.show(getSupportFragmentManager(), DialogSettingBdname.TAG);
			break;
		}
		case DIALOG_LED_MODE:
		{
			if (peripheral.getCharacteristics() == null) 
				return;
			DialogLEDMode dialog = new DialogLEDMode();
			Bundle args = new Bundle();
			args.putInt("led_mode", peripheral.getCharacteristics().getLedMode());
			dialog.setArguments(args);
			dialog.setOnClickListener(dialogOnClickListener);
			dialog.show(getSupportFragmentManager(), DialogLEDMode.TAG);
			break;
		}
		}
	}

	/**
	 * Handles only the authentication dialog; any other id leaves dialogFragment null and does
	 * nothing. findFragmentByTag() returns null when no fragment with that tag is attached.
	 */
	private void dismissDialogFragment(int id) {
		DialogFragment dialogFragment = null;
		
		switch (id) {
		case DIALOG_AUTHENTICATION:
			dialogFragment = (DialogFragment)getSupportFragmentManager().findFragmentByTag(DialogAuthentication.TAG);
			dialogFragment.dismiss();
			break;
		}
	}

	/**
	 * 비콘(피어리퍼럴) 변화 모니터링
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Called through Observable when the observed peripheral notifies; only groups 1 and 2 are
		// refreshed, and data is only logged.
		Ln.d("update() : data : %s", data);

		// The refresh is posted to the UI thread because notifications can arrive from any thread.
		if (observable instanceof Peripheral) {
			runOnUiThread(new Runnable() {
				@Override
				public void run(){
					setGroup1();
					setGroup2();
				}
			});
		}
	}

	/**
	 * peripheral is null only when the intent lacked it; centralManager is always set, since
	 * init() assigns it before that check.
	 */
	@Override
	protected void onDestroy() {
		if (peripheral != null) {
			peripheral.deleteObserver(this);
		}
		if (centralManager.isConnected()) {
			centralManager.disconnect();
		}
		// The animation timer would otherwise keep posting to this destroyed activity.
		stopConnectingAnimation();
		super.onDestroy();
	}

	/**
	 * Cancels any earlier timer first, so only one animation runs at a time; the Timer thread
	 * fires every 300 ms from 0 ms and each tick only posts work to the UI thread.
	 */
	private void startConnectingAnimation() {
		if (connectingAniTimer != null) {
			connectingAniTimer.cancel();
			connectingAniTimer = null;
		}
		
		connectingAniTimer = new Timer();
		connectingAniTimer.scheduleAtFixedRate(new TimerTask() {
			// Read and changed only inside the UI-thread Runnable, so the ticks never race on it.
			private int count = 0;
			
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The first tick runs at once (delay 0), possibly before
						// onCreateOptionsMenu() has created the menu item. Such ticks do nothing, and
						// so does a tick still queued when the animation was stopped.
						if (connectMenuItem == null || connectingAniTimer == null) {
							return;
						}
						// The title cycles through 0, 1, 2 and 3 dots after the connecting text,
						// then starts again at 0.
						String dot = "";
						for (int i=1;i<=count;i++) { 
							dot = dot + "."; 
						}
						connectMenuItem.setTitle(getString(R.string.actionbar_connecting) + dot);
						// For example count 3 gives three dots and then resets to 0 for the next
						// tick.
						if (count >= 3) {
							count = 0;
						} else {
							count++;
						}
					}
				});
			}
		}, 0, 300);
	}

	/**
	 * Called from the connection and authentication callbacks and from onDestroy(); it does
	 * nothing when no timer is running.
	 */
	public void stopConnectingAnimation() {
		Ln.d("stopConnectingAnimation()");
		
		// Cleared, so that a tick already queued on the UI thread leaves the title alone.
		if (connectingAniTimer != null) {
			connectingAniTimer.cancel();
			connectingAniTimer = null;
		}
	}
}
