/*
 * Drives a BLE card reader over GATT so the caller can exchange length-prefixed frames with it.
 * connect opens GATT, and the callbacks chain service discovery, enabling notifications and the
 * descriptor write; the descriptor write's outcome, or a failure on the way, releases the connect
 * wait. transceive splits a frame into writes, each awaited through the shared operation latch. It
 * then waits on the reply latch that onCharacteristicChanged counts down once the notified bytes
 * make up a whole frame. Only one GATT operation is tracked at a time, since begin replaces the
 * single operation latch and operationOk.
 */
package com.alrilor.ble.cardreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 与BLE读卡器的GATT链路。
 * 服务fff0: 主机写特征值fff2, 读卡器在fff1上通知(经描述符2902开启);
 * 一帧为2字节大端长度加数据, 主机每次最多写20字节, 读卡器以一帧应答。
 * 电量为电池服务180f的特征值2a19(一字节, 百分比)。
 */
public class BleLink {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * Each characteristic write carries at most this many bytes; a 263-byte frame goes in 14
     * writes (13 of 20, one of 3).
     */
    private static final int MAX_WRITE = 20;
    /** 连接、发现服务并开启通知的超时(毫秒) */
    private static final long CONNECT_TIMEOUT = 5000L;

    BleDeviceScanCallback scanCallback;

    private final Context context;
    private final LeScanAdapter leScanAdapter = new LeScanAdapter(this);
    private BluetoothAdapter adapter;
    private volatile BluetoothGatt gatt;
    private volatile int connectState = DcCardReader.CONN_STATE_NONE;

    /** 当前GATT操作(连接、写、读)完成时计数, operationOk为其结果 */
    private volatile CountDownLatch operation = new CountDownLatch(0);
    private volatile boolean operationOk;
    /** 收到完整应答帧时计数 */
    private volatile CountDownLatch reply = new CountDownLatch(0);
    /**
     * Accumulates notified bytes until a whole frame has arrived; it is also the lock held while
     * answer and the reply latch are swapped.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile byte[] answer;
    private volatile String batteryLevel;

    public BleLink(Context context) {
        this.context = context;
    }

    /**
     * 取得蓝牙适配器
     * @return 适配器存在且蓝牙已打开
     */
    public boolean init() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void startScan() {
        adapter.startLeScan(leScanAdapter);
    }

    public void stopScan() {
        adapter.stopLeScan(leScanAdapter);
    }

    /**
     * 连接读卡器: 打开GATT, 发现服务并开启fff1通知
     * @return 0 成功, -1 失败, -2 超时
     */
    public int connect(String mac) {
        disconnect();
        // The latch is made before connectGatt so that a callback arriving early finds it to count
        // down.
        CountDownLatch done = begin();
        connectState = DcCardReader.CONN_STATE_CONNECTING;
        gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, callback);
        // On timeout the half-open GATT is closed and -2 returned; a failed step below gives -1
        // instead.
        if (!await(done, CONNECT_TIMEOUT)) {
            disconnect();
            return -2;
        }
        if (!operationOk) {
            disconnect();
            return -1;
        }
        connectState = DcCardReader.CONN_STATE_CONNECTED;
        return 0;
    }

    public int getConnectState() {
        return connectState;
    }

    public void disconnect() {
        // The field is read once and cleared before closing, so a second call finds null and does
        // nothing.
        BluetoothGatt g = gatt;
        if (g != null) {
            gatt = null;
            g.disconnect();
            g.close();
            connectState = DcCardReader.CONN_STATE_DISCONNECTED;
        }
    }

    /**
     * 读取电池电量
     * @return 百分比, 失败或超时为null
     */
    public String getBatteryLevel(long timeout) {
        BluetoothGatt g = gatt;
        if (g == null || connectState != DcCardReader.CONN_STATE_CONNECTED) return null;
        BluetoothGattService service = g.getService(BATTERY_SERVICE);
        if (service == null) return null;
        batteryLevel = null;
        CountDownLatch done = begin();
        if (!g.readCharacteristic(service.getCharacteristic(BATTERY_LEVEL))) return null;
        // The await result is ignored: on timeout or failure batteryLevel stays null, which is
        // what is returned.
        await(done, timeout);
        return batteryLevel;
    }

    /**
     * 发送一帧命令并等待应答帧
     * @return 应答长度; -1 失败, -2 超时
     */
    public int transceive(byte[] command, byte[] receiveBuffer, long timeout) {
        BluetoothGatt g = gatt;
        if (g == null || connectState != DcCardReader.CONN_STATE_CONNECTED) return -1;
        BluetoothGattCharacteristic write = g.getService(SERVICE).getCharacteristic(WRITE);
        byte[] frame = new byte[command.length + 2];
        // Two-byte big-endian length header; a 5-byte command becomes 00 05 followed by the
        // command.
        frame[0] = (byte) (command.length >> 8);
        frame[1] = (byte) command.length;
        System.arraycopy(command, 0, frame, 2, command.length);
        // Clears leftovers and arms a fresh reply latch before the first write, so the answer to
        // this command is collected from an empty buffer.
        synchronized (received) {
            received.reset();
            answer = null;
            reply = new CountDownLatch(1);
        }
        // One deadline covers all writes and the wait for the reply; a spent deadline gives a
        // non-positive wait, which fails unless the latch is already down.
        long deadline = System.currentTimeMillis() + timeout;
        for (int off = 0; off < frame.length; off += MAX_WRITE) {
            CountDownLatch done = begin();
            write.setValue(Arrays.copyOfRange(frame, off, Math.min(frame.length, off + MAX_WRITE)));
            if (!g.writeCharacteristic(write)) return -1;
            if (!await(done, deadline - System.currentTimeMillis())) return -2;
            if (!operationOk) return -1;
        }
        if (!await(reply, deadline - System.currentTimeMillis())) return -2;
        byte[] data = answer;
        // answer is still null when a disconnect, rather than a full frame, released the reply
        // latch.
        if (data == null) return -1;
        System.arraycopy(data, 0, receiveBuffer, 0, data.length);
        return data.length;
    }

    /**
     * Arms a new one-shot latch for the next GATT operation and clears the previous outcome.
     */
    private CountDownLatch begin() {
        operationOk = false;
        operation = new CountDownLatch(1);
        return operation;
    }

    private void finish(boolean ok) {
        operationOk = ok;
        operation.countDown();
    }

    private static boolean await(CountDownLatch latch, long timeout) {
        try {
            return latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery continues in onServicesDiscovered; only a refused start ends the
                // connect wait here.
                if (!g.discoverServices()) finish(false);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop releases both a pending operation and a pending reply, so waiters return
                // at once instead of timing out.
                connectState = DcCardReader.CONN_STATE_DISCONNECTED;
                finish(false);
                reply.countDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                finish(false);
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
            BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // On success nothing finishes here: the wait ends in onDescriptorWrite once the
            // notification descriptor is written.
            if (!g.setCharacteristicNotification(notify, true) || !g.writeDescriptor(cccd)) finish(false);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // This last step of connect sets the operationOk that connect reads.
            finish(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            finish(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                batteryLevel = String.valueOf(characteristic.getValue()[0] & 0xFF);
            }
            finish(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            synchronized (received) {
                received.write(value, 0, value.length);
                byte[] data = received.toByteArray();
                // The frame end is two plus the big-endian length; with fewer than two bytes it is
                // unknown, so MAX_VALUE keeps waiting. Bytes 00 04 then four data bytes give end
                // 6.
                int end = data.length < 2 ? Integer.MAX_VALUE : 2 + ((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
                if (data.length >= end) {
                    answer = Arrays.copyOfRange(data, 2, end);
                    reply.countDown();
                }
            }
        }
    };
}
