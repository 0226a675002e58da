/*
 * Wraps the Android Bluetooth adapter as a process-wide singleton that runs timed BLE scans, holds
 * one GATT connection and keeps a list of scanned devices deduplicated by MAC. Platform callbacks
 * (the legacy LeScanCallback, BleScanCallback on API 21+ and the GATT callback) never call
 * listeners themselves. They post numbered Messages to a Handler bound to a looper chosen at
 * construction, and dispatchMessage turns each number into an IScanListener or ICommListener call
 * on that thread. startScan arms a delayed stop timer that posts the finish message, and stopScan
 * cancels that timer and sets a flag that silences scan events still queued. connect reuses the
 * stored gatt for the last MAC or closes it and opens a new one, and a successful connection
 * starts service discovery.
 */
package cn.telvotec.tools.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.telvotec.tools.bluetooth.ble.BleResult;
import cn.telvotec.tools.bluetooth.ble.GattResult;
import cn.telvotec.tools.bluetooth.ble.ICommListener;
import cn.telvotec.tools.bluetooth.ble.IScanListener;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 蓝牙设置管理类
 */
@SuppressLint("InlinedApi")
public class BluetoothMgr {
	private static final String TAG = BluetoothMgr.class.getName();
	
	/** 最终扫描到的设备链表 */
	private List<BleResult> devices = new ArrayList<BleResult>();
	
	/**
	 * Created by the first getInstance call; later calls return it unchanged and ignore their
	 * Context.
	 */
	private static BluetoothMgr instance = null;
	private BluetoothAdapter adapter = null;
	/** 上下文类*/
	private Context context; 
	private BroadcastReceiver receiver = null;
	/** 最后连接的设备MAC */
	private String lastConnectedMac = null;
	/** 是否已连接 */
	private boolean connected = false;
	/** 扫描是否已被停止 */
	private boolean scanStopped = false;
	/** 扫描周期常量 */
	public class ScanPeriod {
		/**
		 * Also the fallback period: any request outside 10000–20000 ms becomes 10000 ms, so 30000
		 * ms gives 10000 ms, not 20000 ms.
		 */
		public static final long SP_MIN = 10 * 1000L;
		public static final long SP_MAX = 20 * 1000L;
	}
	
	/** 消息处理器 */
	private static Handler handler = null;
	/**
	 * The one GATT connection in use; replaced by connect for a different MAC, reused for the same
	 * MAC, and closed and nulled by release.
	 */
	private BluetoothGatt gatt;
	private IScanListener scanListener = null;
	private ICommListener commListener = null;
	
	private BluetoothLeScanner leScanner = null;
	
	/**
	 * Created on the first API 21+ scan and reused afterwards, so startScan and stopScan always
	 * pass the platform the same callback instance.
	 */
	private Object scanCallback = null;
	
	/** The stop timer of the latest startScan, which stopScan cancels. */
	private Runnable scanTimer = null;
	
	private BluetoothMgr() {
	}
	
	public static String getVersion() {
		return "1.0.0";
	}
	
	@SuppressLint("InlinedApi")
	public static boolean isSupportedBLE(Context c) {
		return c.getPackageManager().
				hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	/**
	 * 静态初始化一个蓝牙管理类
	 * @param c 上下文类
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@SuppressLint("NewApi")
	private BluetoothMgr(Context c) { 
		context = c;
		/** 创建基本的蓝牙适配器 */
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			adapter = BluetoothAdapter.getDefaultAdapter();
		} else {
			BluetoothManager bm = 
					(BluetoothManager)context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
			adapter = bm.getAdapter();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				leScanner = adapter.getBluetoothLeScanner();
			}
		}
		
		// Events are delivered on the looper of the constructing thread, or on the main looper if
		// that thread has none; if neither exists, handler stays null.
		Looper looper;
		if((looper = Looper.myLooper()) != null) {
			handler = new MgrHandler(this, looper);
		} else if((looper = Looper.getMainLooper()) != null) {
			handler = new MgrHandler(this, looper);
		}
	}
	
	/**
	 * Static so the Handler holds the manager only through its explicit field; messages are
	 * forwarded to dispatchMessage.
	 */
	final private static class MgrHandler extends Handler {
		private BluetoothMgr mgr = null;

		public MgrHandler(BluetoothMgr mgr, Looper looper) {
			super(looper);
			this.mgr = mgr;
		}

		@Override
		final public void handleMessage(Message msg) {
			if(mgr != null) {
				mgr.dispatchMessage(msg);
			} else {
				super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Runs on the handler's looper. Codes: 1 device found, 2 scan finished, 3 scan failed with the
	 * error in arg1, 4 connected, 5 disconnected, 6 services discovered, 7 characteristic read, 8
	 * characteristic changed, 9 error carrying an ErrorInfo. Only code 1 takes its value from
	 * IBluetoothEventListener; the other numbers are used here only with the meanings listed.
	 */
	final void dispatchMessage(Message msg) {
		switch(msg.what) {
		case IBluetoothEventListener.MSG_FOUND:
			BleResult device = (BleResult)msg.obj;
			
			if(scanListener != null) {
				// Found, finished and failed events are dropped once stopScan has set scanStopped.
				// This covers events queued before the stop; stopScan cancels the latest scan's
				// stop timer, so no finish message follows a manual stop.
				if(!scanStopped)
					scanListener.onScanFound(device);
			}
			break;
		case 2: /** BLE扫描结束 */
			if(scanListener != null) {
				if(!scanStopped)
					scanListener.onScanFinished();
			}
			break;
			
		case 3: /** BLE扫描失败 */
			if(scanListener != null) {
				if(!scanStopped)
					scanListener.onScanFailed(msg.arg1);
			}
			break;
		case 4: /** GATT已连接 */
			// Set before the listener runs, so onConnected already sees isConnected() as true; the
			// flag lags the platform callback until this message is handled.
			connected = true;
			GattResult res = (GattResult)msg.obj;
			if(commListener != null) {
				commListener.onConnected(res.gatt);
			}
			break;
		case 5: /** GATT已断开 */
			connected = false;
			res = (GattResult)msg.obj;
			if(commListener != null) {
				commListener.onDisconnected(res.gatt);
			}
			break;
			
		case 6: /** 已发现服务 */
			res = (GattResult)msg.obj;
			if(commListener != null) {
				commListener.onServicesDiscovered(res.gatt);
			}
			break;
			
		case 7: /** 特征值已读取 */
			res = (GattResult)msg.obj;
			if(commListener != null) {
				commListener.onCharacteristicRead(res.gatt, res.characteristic);
			}
			break;
			
		case 8: /** 特征值已变化 */
			res = (GattResult)msg.obj;
			if(commListener != null) {
				commListener.onCharacteristicChanged(res.gatt, res.characteristic);
			}
			break;
			
		case 9: /** 出错 */
			// Code 9 is posted both by connect's checks and by GATT failures.
			ErrorInfo err = (ErrorInfo)msg.obj;
			if(commListener != null && err != null) {
				commListener.onError(err.errorCode, err.message);
			}
		}
	}
	
	/**
	 * 获得蓝牙适配器
	 * @return 蓝牙适配器
	 */
	public BluetoothAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Classic discovery and ACL events go to a receiver built around the caller's Handler, not the
	 * manager's own; a second call replaces the field, so only the latest receiver can be
	 * unregistered.
	 */
	public void regBluetoothReceiver(Handler handler) {
		receiver =
				new BlueToothReceiver(handler);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(receiver, filter);
	}
	
	public void unregBluetoothReceiver() {
		if(receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}
	
	/**
	 * 检查手机硬件是否支持低功耗蓝牙
	 * @return 是否支持
	 */
	public boolean isSupportBLE() {
		return context.getPackageManager().
				hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	/**
	 * 检查蓝牙是否已打开
	 * @return 是否已打开
	 */
	public boolean isEnabled() {
		return adapter.isEnabled();
	}
	
	/**
	 * 获得BluetoothMgr单例管理器
	 * @param c 上下文类
	 * @return BluetoothMgr对象
	 */
	public static BluetoothMgr getInstance(Context c) {
		if(null == instance) {
			instance = new BluetoothMgr(c);
		}
		return instance;
	}
	
	/**
	 * 开始扫描设备
	 * @return 是否开始扫描蓝牙
	 */
	public boolean startDiscovery() {
		/** 网卡未打开蓝牙，直接返回 */
		if(!isEnabled()) {
			return false;
		}
		
		// A discovery already running is cancelled first, so this call always starts a fresh one.
		if(adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
		
		return adapter.startDiscovery();
	}
	
	/**
	 * 开始扫描设备BLE
	 * @return 0表示已开始扫描，3表示蓝牙未打开
	 */
	@SuppressLint("NewApi")
	public long startScan(long scanPeriodMillis, IScanListener listener) {
		/** 网卡未打开蓝牙，直接返回 */
		if(!isEnabled()) {
			// Nothing is armed or stored when the adapter is off; the listener is not recorded
			// either.
			return BluetoothError.ERR_NOT_ENABLED;
		}

		/** 扫描周期限制在10到20秒 */
		if(scanPeriodMillis < ScanPeriod.SP_MIN || scanPeriodMillis > ScanPeriod.SP_MAX) {
			scanPeriodMillis = ScanPeriod.SP_MIN;
		}
		
		Log.d(TAG, "stop scan...after " + scanPeriodMillis + "ms");
		
		// API 21 is Lollipop; older systems only have the adapter-level LE scan.
		if(Build.VERSION.SDK_INT < 21) {
			scanListener = listener;
			// The timer stops the scan after the period and posts code 2; storing it in scanTimer
			// lets stopScan cancel exactly this timer.
			handler.postDelayed(scanTimer = new Runnable() {
				@Override
				public void run() {
					adapter.stopLeScan(leScanCallback);
					if(handler != null) {
						handler.sendEmptyMessage(2);
					}
				}
			}, scanPeriodMillis);
			// Cleared before the platform scan starts so events from this scan reach the listener
			// even after an earlier stopScan.
			scanStopped = false;
			Log.d(TAG, "startLeScan...");
			adapter.startLeScan(leScanCallback);
		} else {
			if(scanCallback == null) {
				scanCallback = this.new BleScanCallback();
			}
			if(leScanner == null) {
				// Bluetooth was off when the manager was built, so no scanner could be had then.
				leScanner = adapter.getBluetoothLeScanner();
			}
			// Captured in a final local so the timer stops the same callback object that started
			// the scan.
			final BleScanCallback scb = (BleScanCallback)scanCallback;
			scanListener = listener;
			handler.postDelayed(scanTimer = new Runnable() {
				@Override
				public void run() {
					leScanner.stopScan(scb);
					if(handler != null) {
						handler.sendEmptyMessage(2);
					}
				}
			}, scanPeriodMillis);
			scanStopped = false;
			Log.d(TAG, "startScan...");
			leScanner.startScan(scb);
		}
		return BluetoothError.ERR_SUCCESS;
	}
	
	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback leScanCallback =
	new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			if(handler != null) {
				// Called on a platform thread; each sighting is wrapped with its RSSI and raw
				// record and moved to the handler thread as code 1.
				Message msg = handler.obtainMessage(IBluetoothEventListener.MSG_FOUND,
						new BleResult(device, rssi, scanRecord));
				handler.sendMessage(msg);
			}
		}
	};
	
	@SuppressLint("NewApi")
	private class BleScanCallback extends ScanCallback {
		public BleScanCallback() {
		}
		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void onScanResult (int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			if(handler != null) {
				Message msg = handler.obtainMessage(IBluetoothEventListener.MSG_FOUND,
						new BleResult(result.getDevice(),
								result.getRssi(), result.getScanRecord().getBytes()));
				handler.sendMessage(msg);
			}
		}
		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void onBatchScanResults (List<ScanResult> results) {
			super.onBatchScanResults(results);
		}
		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void onScanFailed (int errorCode) {
			super.onScanFailed(errorCode);
			// The platform error code travels in arg1 and becomes the argument of onScanFailed.
			if(handler != null) { Message msg = handler.obtainMessage(3, errorCode, 0);
				handler.sendMessage(msg);
			}
		}			
	};
	
	/**
	 * 停止BLE扫描
	 */
	@SuppressLint("NewApi")
	public void stopScan() {
		// The flag is set first so found, finished or failed messages already queued are dropped
		// by dispatchMessage; removing the timer means no finish message follows.
		scanStopped = true;
		Log.d(TAG, "stopScan...");
		handler.removeCallbacks(scanTimer);
		if(Build.VERSION.SDK_INT < 21) {
			adapter.stopLeScan(leScanCallback);
		} else {
			leScanner.stopScan((ScanCallback)scanCallback);
		}
	}
	
	/**
	 * 取消所有扫描操作
	 */
	public boolean cancelDiscovery() {
		if(!isEnabled()) {
			return false;
		}
		
		return adapter.cancelDiscovery();
	}
	
	/**
	 * 是否正在扫描蓝牙设备
	 */
	public boolean isDiscovering() {
		if(!isEnabled()) {
			return false;
		}
		
		return adapter.isDiscovering();
	}
	
	/**
	 * 是否已连接
	 */
	public boolean isConnected() {
		// Reports false whenever the adapter is off, whatever the connected flag holds.
		if(!isEnabled()) {
			return false;
		}
		
		return connected;
	}
	
	/**
	 * 创建一个新的低功耗蓝牙连接
	 * @param mac 蓝牙设备的MAC地址
	 * @param listener 监听器类
	 */
	@SuppressLint("NewApi")
	public void connect(String mac, ICommListener listener) {
		// The listener is stored before validation so that the asynchronous error messages below
		// reach it.
		commListener = listener;
		/** 网卡未打开蓝牙，直接返回 */
		if(!isEnabled()) {
			// Validation errors are delivered through the handler, asynchronously, to this call's
			// listener.
			Message msg = handler.obtainMessage(9,
					new ErrorInfo(ICommListener.ErrorCode.ERR_BT_NOT_ENABLED,
							""));
			handler.sendMessage(msg);
			return;
		}

		/** MAC地址无效 */
		if(mac == null || mac.length() == 0 || !isMACValid(mac)) {
			Message msg = handler.obtainMessage(9,
					new ErrorInfo(ICommListener.ErrorCode.ERR_BT_MAC_NOT_VALID,
							""));
			handler.sendMessage(msg);
			return;
		}
		
		/** 如果之前曾经连接过BLE设备 */
		if(lastConnectedMac != null && mac.equalsIgnoreCase(lastConnectedMac) &&
				gatt != null) {
			/** 重连设备 */
			if(gatt.connect()) {
				setLastConnectedDeviceMac(mac);
			} else {
				Message msg = handler.obtainMessage(9,
						new ErrorInfo(ICommListener.ErrorCode.ERR_BT_CONNECT_FAILED,
								mac));
				handler.sendMessage(msg);
			}
		} else { /** 连接新的设备 */
			BluetoothDevice device = adapter.getRemoteDevice(mac);
			// autoConnect is false, so this makes a direct connection attempt. The returned gatt
			// is stored, with the MAC, for later reconnects and for service discovery; the
			// previous device's gatt is closed first.
			if(gatt != null) {
				gatt.close();
			}
			gatt = device.connectGatt(context, false, gattCallback);
			setLastConnectedDeviceMac(mac);
		}
	}

	public void disconnect() {
		if(!isEnabled()) {
			return;
		}
		
		// The flag is cleared at once, ahead of the code 5 message that the GATT callback posts
		// later; scanStopped is also reset, which lets scan events through again.
		connected = false;
		scanStopped = false;
		if(gatt != null) {
			gatt.disconnect();
		}
	}
	
	@SuppressLint("NewApi")
	public void release() {
		// disconnect runs before close so the link is dropped before the gatt is released; then
		// queued messages and any pending scan timer are removed.
		disconnect();
		if(gatt != null) {
			gatt.close();
			gatt = null;
		}
		if(handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if(adapter != null) {
			adapter.cancelDiscovery();
		}
	}
	
	public  boolean isMACValid(String mac) {
		return BluetoothAdapter.checkBluetoothAddress(mac);
	}
	
	/**
	 * code is true when a match was found, and location is then the match's index in the device
	 * list; both are false and 0 otherwise.
	 */
	public class BoolResult {
		public BoolResult(boolean ok, int loc){
			code = ok; location = loc;
		}
		public boolean code = false;
		public int location = 0;
	}
	
	/**
	 * 添加一个设备到设备链表
	 * @param bDevice 待添加的设备
	 */
	public void addOne(BleResult bDevice) {
		/** 为空、getDevice()为空直接返回 */
		if(bDevice == null || bDevice.device == null) {
			return;
		} else { /** MAC无效直接返回 */
			// Entries with an invalid MAC are never stored, so every stored entry has a valid
			// address for the lookups below.
			if(!isMACValid(bDevice.device.getAddress())){
				return;
			}
			
			// Deduplicated by MAC: the first result seen for an address is kept and later
			// sightings, even with new RSSI, are discarded.
			BoolResult res = isExist(bDevice);
			/** 如果未重复录入设备，则添加 */
			if(!res.code) {
				devices.add(bDevice);
			}
		}
	}
	
	/**
	 * 判断指定MAC的蓝牙标识符是否存在于设备链表
	 * @param mac 待判断的MAC地址
	 * @return 存在的结果
	 */
	public BoolResult isExist(String mac) {
		if(mac == null || mac.length() == 0 || !isMACValid(mac)) {
			return new BoolResult(false, 0);
		} else if(isDevListEmpty()) {	/** 如果设备链表为空，则直接返回失败 */
			return new BoolResult(false, 0);
		}
		
		BoolResult res = new BoolResult(false, 0);
		int i = 0;
		// Linear search; i counts positions so the returned location is the index of the first
		// case-insensitive match.
		for(BleResult bDevice : devices) {
			/** 如果输入的MAC与指定位置相同，则证明已经存在 */
			if(bDevice.device.getAddress().equalsIgnoreCase(mac)) {
				res = new BoolResult(true, i);
				break;
			}
			i++;
		}
		
		return res;
	}
	
	/**
	 *  判断指定的蓝牙设备对象是否存在于设备链表中
	 * @param bDevice 待分析的指定蓝牙设备对象
	 * @return 存在的结果
	 */
	public BoolResult isExist(BleResult bDevice) {
		if(bDevice == null || bDevice.device == null || 
				bDevice.device.getAddress() == null || !isMACValid(bDevice.device.getAddress())) {
			return new BoolResult(false, 0);
		}
		
		return isExist(bDevice.device.getAddress());
	}
	
	/**
	 * 根据MAC地址将指定的蓝牙设备从设备链表中删除
	 * @param mac MAC地址
	 */
	public void deleteOne(String mac) {
		// Unlike isExist, the MAC format is not checked; an address matching nothing leaves the
		// list unchanged.
		if(mac == null || mac.length() == 0) return;

		/** 循环找到指定的MAC号蓝牙设备，删除之 */
		for(int i=0; i<devices.size(); i++) {
			BleResult dev = devices.get(i);
			if(dev.device.getAddress().equalsIgnoreCase(mac)) {
				// Returning right after removal removes only the first match and avoids iterating
				// over shifted indices.
				devices.remove(i);
				return;
			}
		}
	}
	
	/**
	 * 清空设备链表
	 */
	public void clearAllDevices() {
		devices.clear();
	}
	
	/**
	 * 根据指定位置返回已扫描得到的设备链表之一
	 * @param i 指定的位置
	 * @return 所返回的蓝牙设备
	 */
	public BleResult findOne(int i) {
		if(i < 0 || i >= devices.size()) {
			return null;
		}
		
		return devices.get(i);
	}
	
	/**
	 * 获得设备链表对象
	 * @return 返回设备链表对象
	 */
	public List<BleResult> getDevList() {
		// Returns the live list, so callers' changes alter the manager's store directly.
		return devices;
	}
	
	@SuppressLint("NewApi")
	public List<BluetoothGattService> getSupportedGattServices() {
		if(gatt == null) {
			return null;
		}
		// The list is filled only after discovery succeeds, which dispatchMessage reports as code
		// 6.
		return gatt.getServices();
	}
	
	/**
	 * 判断当前BLE蓝牙设备链表是否为空
	 * @return 返回蓝牙设备链表是否为空
	 */
	public boolean isDevListEmpty() {
		if(null == devices || devices.isEmpty())
			return true;
		else
			return false;
	}

	/**
	 * @param mac 最后连接的设备MAC
	 */
	public void setLastConnectedDeviceMac(String mac) {
		this.lastConnectedMac = mac;
	}

	/**
	 * @return 返回最后连接的设备MAC
	 */
	public String getLastConnectedDeviceMac() {
		return lastConnectedMac;
	}
	
	/**
	 * True means the read was started; the value arrives later through onCharacteristicRead as
	 * code 7, or code 9 on failure.
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic cha) {
		if(gatt != null) {
			return gatt.readCharacteristic(cha);
		} else return false;
	}
	
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic cha,
			boolean enabled) {
		if(gatt != null) {
			// Enables local delivery of changes for this characteristic, which arrive as code 8.
			return gatt.setCharacteristicNotification(cha, enabled);
		} else {
			return false;
		}
	}
	
	/**
	 * The GATT callback has no write handler, so write completion is never reported to the
	 * listener.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic cha) {
		if(gatt != null) {
			return gatt.writeCharacteristic(cha);
		} else return false;
	}
	
	@SuppressLint("NewApi")
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Reports the connection, then starts service discovery on the stored gatt field
			// rather than the callback's parameter.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Message msg = handler.obtainMessage(4,
						new GattResult(gatt, null));
				handler.sendMessage(msg);
				/** 连接成功后开始发现服务 */
				if(BluetoothMgr.this.gatt != null) {
					BluetoothMgr.this.gatt.discoverServices();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Message msg = handler.obtainMessage(5, new GattResult(gatt, null));
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Any non-success status becomes code 9 with the status in the message, and
			// onServicesDiscovered is not called.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Message msg = handler.obtainMessage(6,
						new GattResult(gatt, null));
				handler.sendMessage(msg);
			} else {
				Log.w(TAG, "onServicesDiscovered - status = " + status);
				Message msg = handler.obtainMessage(9,
						new ErrorInfo(ICommListener.ErrorCode.ERR_BT_SERVICES_DISCOVER_FAILED,
								"onServicesDiscovered - status = " + status));
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Message msg = handler.obtainMessage(8,
					new GattResult(gatt, characteristic));
			handler.sendMessage(msg);
		}
		
		// Overrides the platform callback; a successful read posts code 7 with the characteristic,
		// a failed one posts code 9.
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Message msg = handler.obtainMessage(7,
						new GattResult(gatt, characteristic));
				handler.sendMessage(msg);
			} else {
				Log.e(TAG, "onCharacteristicRead - status = " + status);
				Message msg = handler.obtainMessage(9,
						new ErrorInfo(ICommListener.ErrorCode.ERR_BT_CHARACTERISTIC_READ_FAILED,
								"onCharacteristicRead - status = " + status));
				handler.sendMessage(msg);
			}
		}
	}; // gattCallBack
	
	/**
	 * Carries an ICommListener error code and a message text from a posting thread to
	 * dispatchMessage.
	 */
	private final class ErrorInfo {
		public int errorCode = 0;
		public String message = null;
		
		public ErrorInfo(int e, String msg) {
			errorCode = e;
			message = msg;
		}
	}
}
