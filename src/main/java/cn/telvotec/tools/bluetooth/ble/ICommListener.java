/*
 * Declares the callbacks for a GATT connection's lifecycle: connect, disconnect, service
 * discovery, characteristic reads and changes. It also declares an error hook that takes a numeric
 * code and a message. The nested ErrorCode constants, numbered 0 to 4, give the values meant for
 * onError's code argument.
 */
package cn.telvotec.tools.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface ICommListener {
    class ErrorCode{
        public final static int ERR_BT_NOT_ENABLED = 0; //蓝牙未启用
        public final static int ERR_BT_MAC_NOT_VALID = 1; //无效蓝牙Mac
        public final static int ERR_BT_CONNECT_FAILED = 2; //连接失败
        public final static int ERR_BT_SERVICES_DISCOVER_FAILED = 3; //发现服务失败
        public final static int ERR_BT_CHARACTERISTIC_READ_FAILED = 4; //读取特征值失败
    }
    /**
     * 回调 连接上设备
     *
     * @param gatt
     */
    void onConnected(BluetoothGatt gatt);

    /**
     * 回调: 蓝牙断开连接
     */
    void onDisconnected(BluetoothGatt gatt);

    /**
     * 回调：服务发现完成
     *
     * @param gatt
     */
    void onServicesDiscovered(BluetoothGatt gatt);

    /**
     * 回调通知：特征值 被读取
     */
    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * 回调通知: 特征值 要改变
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * 回调通知: 错误
     */
    void onError(int code, String message);
}
