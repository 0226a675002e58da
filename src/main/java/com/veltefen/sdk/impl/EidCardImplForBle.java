package com.veltefen.sdk.impl;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.telvotec.tools.bluetooth.ble.BleResult;
import cn.telvotec.tools.bluetooth.ble.IScanListener;

import com.alrilor.ble.cardreader.DcCardReader;
import com.veltefen.sdk.EidCardBlueTooth;
import com.veltefen.sdk.EidCardException;
import com.veltefen.sdk.ErrorCodes;
import cn.telvotec.tools.bluetooth.BluetoothMgr;

import java.util.List;

/**
 * eID卡操作类<br>
 * eID卡操作统一调用接口
 */



public class EidCardImplForBle  implements EidCardBlueTooth {

    private static Context context;
    /**
     * 读卡器开发接口类实例
     */
    private static DcCardReader cardReader = null;

    private static BluetoothMgr bluetoothMgr = null;

    /**
     * Eagerly created singleton shared by every newInstance call. All state is static, so every
     * caller works on the same reader and utility.
     */
    private static EidCardImplForBle instance = new EidCardImplForBle();
    /**
     *
     * @param context The context
     * @return EidCard
     * @throws EidCardException Failed to initialize
     */
    public static EidCardBlueTooth newInstance(Context context)
            throws EidCardException {
        // Each call replaces the stored context and Bluetooth utility. The card reader is built
        // only once, with the context of the first call, and is kept after that.
        EidCardImplForBle.context = context;
        bluetoothMgr = BluetoothMgr.getInstance(context);

        if (cardReader == null) {
            cardReader = new DcCardReader(EidCardImplForBle.context);
        }

        return instance;
    }

    EidCardImplForBle(){

    }

    /**
     * 获取蓝牙管理器
     * @return 蓝牙管理器
     */
    public BluetoothMgr getBluetoothMgr(){
        return bluetoothMgr;
    }

    @Override
    public boolean  isEnabled(){
      return  bluetoothMgr.isEnabled();
    }


    /**
     * 判断蓝牙读卡器是否连接成功
     * @return BleServer is in ConnectedState
     */
    @Override
    public boolean isConnected(){

        // Only connect state 2 counts as connected. With no reader created yet this returns false.
        if(cardReader!=null && DcCardReader.CONN_STATE_CONNECTED == cardReader.getConnectState())
            return true;

        else
            return false;

    }


    /**
     *  连接ble读卡器
     * @param pos the position of the reader list
     * @exception  EidCardException Failed to connect, including:<br>
     *             600- reader init failed<br/>
     *             601- connect failed<br/>
     */

    @Override
    public void connectBleDevice(int pos) throws EidCardException {

        // Scanning is stopped before the device is looked up by position and connected.
        bluetoothMgr.stopScan();


        BleResult mBleResult= bluetoothMgr.findOne(pos);
        // If init fails, 600 is thrown before any connect attempt. A connect result other than 77
        // is reported as 601.
        boolean isInited=cardReader.init();
        if(!isInited) throw new EidCardException(ErrorCodes.ERR_BLE_INIT,"");
        int state=cardReader.connect(mBleResult.device.getAddress());

        if(DcCardReader.CONNECT_SUCESS!=state){
            throw new EidCardException(ErrorCodes.ERR_BLE_NOT_CONNECTED,"");
        }
    }
    /**
     * 获取ble读卡器列表
     * @return the list of Ble readers
     */

    @Override
    public List<BleResult> getBleList(){
        return bluetoothMgr.getDevList();
    }


    /**
     * 获取读卡对象
     * @return cardReader
     */
    @Override
    public DcCardReader getDcCardReader(){
        return  this.cardReader;
    }


    /**
     * 释放读卡器资源<br/>
     * disconnect the reader<br/>
     */
    @Override
    public void doBleDisconnect()  {

        if(cardReader!=null)
            cardReader.disconnect();
    }

    /**
     * Start scan
     * @param time  scan time
     * @param listener scan callback
     */
    @Override
    public void scanBleReader(long time, IScanListener listener){

        // The old list is cleared, so positions passed to connectBleDevice refer only to devices
        // found in this scan.
        clearAllDevices();
        bluetoothMgr.startScan(time,listener);
    }
    /**
     * clear all the devices in the list
     */
    @Override
    public void clearAllDevices(){
        bluetoothMgr.clearAllDevices();
    }

    /**
     * add one device
     */
    @Override
    public void addOne(BleResult devResult){
        bluetoothMgr.addOne(devResult);
    }

    /**
     * get the devlist is empty or not
     * @return if is empty return true, else return false;
     */

    @Override
    public boolean isDevListEmpty(){
       return bluetoothMgr.isDevListEmpty();
    }

    /**
     * stop scan
     */
    @Override
    public void stopScan(){
        bluetoothMgr.stopScan();
    }


    /**
     *  判断手机是否支持ble
     * @param mContext the context
     * @return true if BLE is supported
     */
    public  static boolean isSupportBLE(Context mContext) {
        // Static, so it can be checked before newInstance is called.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }


}
