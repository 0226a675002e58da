/*
 * Drives a Bluetooth card reader through a BleLink. Scanning, connecting, disconnecting and
 * battery queries are handed straight to the link, with connect results mapped to message codes.
 * Card operations each send a fixed command APDU through SendApdu. SendApdu calls link.transceive,
 * splits the reply into data bytes and a trailing two-byte status word, and returns the total
 * reply length. Each operation then accepts the reply only when the status word equals okStatus
 * and the length is positive.
 */
package com.alrilor.ble.cardreader;

import android.content.Context;

import com.alrilor.ble.util.LogUtil;

import java.util.Arrays;

public class DcCardReader extends CardReaderBase {
    private BleLink link;

    /**
     * Byte patterns compared with Arrays.equals: okStatus against the status word, the three
     * one-byte arrays against the card-state data.
     */
    private final byte[] okStatus = new byte[]{(byte)0x90, 0x00};
    private final byte[] notFoundStatus = new byte[]{0x00};
    private final byte[] withoutPowerStatus = new byte[]{0x01};
    private final byte[] withPowerStatus = new byte[]{0x02};

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAILED = -1;
    public static final int ERR_CODE_TIMEOUT = -2; //通讯超时

    public static final int ERR_CODE_OTHER = -3;

    /* 卡片状态 */
    public static final int ERR_CODE_CARD_NOTFOUND = 0x03;
    public static final int ERR_CODE_CARD_WITHOUTPOWER = 0x04;
    public static final int ERR_CODE_CARD_WITHPOWER = 0x05;

    //消息类型
    public static final int CONNECT_SUCESS = 77;      //连接成功
    public static final int CONNECT_ERROR = 88;      //连接错误
    public static final int CONNECT_TIMEOUT = 99;      //连接超时

    //连接状态
    /**
     * 连接未创立
     */
    public static final int CONN_STATE_NONE = -1;

    /**
     * 断开
     */
    public static final int CONN_STATE_DISCONNECTED = CONN_STATE_NONE + 1;

    /**
     * 连接中
     */
    public static final int CONN_STATE_CONNECTING = CONN_STATE_NONE + 2;

    /**
     * 已连接
     */
    public static final int CONN_STATE_CONNECTED = CONN_STATE_NONE + 3;


    public DcCardReader(Context context){
        link = new BleLink(context);
    }

    /**
     * 设置扫描结果回调
     */
    public void setBleScanCallback(BleDeviceScanCallback bleScanCallback) {
        // Stored on the link, where scan results are delivered. It must be set before scanning if
        // any listener reads that field without a null check.
        link.scanCallback = bleScanCallback;
    }

    /**
     * 获取设备电池电量
     * */
    public String getBattetyLevel(long timeout){
        return link.getBatteryLevel(timeout);

    }

    /**
     * 初始化蓝牙设备
     * */
    public boolean init(){

        return link.init();
    }


    /**
     * 断开连接
     * */
    public void disconnect() {
        link.disconnect();
    }

    /**
     * 停止扫描
     */
    public void stopLeDevice() {
        link.stopScan();
    }

    /**
     * bluetoothGatt实现连接
     *
     * @param macAddr mac地址
     *
     */
    public int connect(String macAddr ) {
        int result = link.connect(macAddr);
        // Turns the link's return code into a message code. For example, 0 becomes 77, -2 becomes
        // 99, and -1 or any other value such as -3 becomes 88.
        if (result == CODE_SUCCESS){
            result = CONNECT_SUCESS;
        }else if (result == CODE_FAILED){
            result = CONNECT_ERROR;
        }else if (result == ERR_CODE_TIMEOUT){
            result = CONNECT_TIMEOUT;
        }else{
            result = CONNECT_ERROR;
        }
        return result;
    }


    /**
     * 获取连接状态
     *
     * @return 连接状态
     */
    public int getConnectState() {

        return link.getConnectState();
    }


    /**
     * 扫描蓝牙设备
     */
    public void scanLeDevice(){
        link.startScan();
    }


    /**
     * 获取ATS信息。
     *
     * @return 成功：返回ATS信息并更新到私有ATS缓冲中；
     * 失败：返回原有的ATS缓冲。
     */
    @Override
    public byte[] GetCardATS() {
        byte[] cApdu = new byte[]{(byte) 0xFF, 0x70, 0x02, 0x00, 0x02, 0x00, 0x02};

        byte[] rApdu;
        byte[] rApduSw = new byte[2];

        rApdu = new byte[1022];
        long l_ret = SendApdu(cApdu, rApdu, rApduSw);

        // On success the data part, which is the reply minus its status word, replaces arrATS; for
        // example, a 12-byte reply stores 10 bytes. On failure, or when there is no data, the
        // previous arrATS is returned unchanged.
        if (l_ret > 0 && Arrays.equals(rApduSw, okStatus)) {
            if (l_ret > 2) {
                arrATS = new byte[(int) l_ret - 2];
                System.arraycopy(rApdu, 0, arrATS, 0, (int) l_ret - 2);
                return arrATS;
            }
        }
        return arrATS;
    }
    /**
     * 获取当前卡的状态
     *
     * @return -1： 错误
     * 3：未检测到卡
     * 4：卡未加电
     * 5：卡已加电
     */
    @Override
    public long GetDeviceState() {
        byte[] capdu = new byte[]{(byte) 0xFF,
                0x70,
                0x04,
                0x00,
                0x02,
                0x00,
                0x02};
        byte[] rapdu = new byte[(1024 - 2)];
        byte[] sw = new byte[2];
        /* 返回两字节的状态字 */
        long l_ret = SendApdu(capdu, rapdu, sw);
        // Example: the reply {0x01, 0x90, 0x00} gives l_ret 3 and data {0x01}, which matches
        // withoutPowerStatus and returns 4. Data longer than one byte never matches and returns
        // CODE_FAILED.
        if (l_ret > 0 && Arrays.equals(sw, okStatus)) { /* sw 为0x9000 */
            if (l_ret > 2) { /* 长度要大于2 */
                byte[] state_of_card = new byte[(int) l_ret
                        - 2];
                System.arraycopy(rapdu, 0, state_of_card, 0, (int) l_ret
                        - 2);
                if (Arrays.equals(state_of_card, notFoundStatus)) {
                    return ERR_CODE_CARD_NOTFOUND;
                } else if (Arrays.equals(state_of_card, withoutPowerStatus)) {
                    return ERR_CODE_CARD_WITHOUTPOWER;
                } else if (Arrays.equals(state_of_card, withPowerStatus)) {
                    return ERR_CODE_CARD_WITHPOWER;
                } else
                {
                    return CODE_FAILED;
                }
            }
        }
        return CODE_FAILED;
    }

    /**
     * 打开设备.
     *
     * @return err：0 	 成功
     * -1	  失败
     */
    @Override
    public long OpenDevice() {
        long l_ret = 0;
        byte[] capdu = new byte[]{(byte) 0xFF,
                0x70,
                0x02,
                0x00,
                0x02,
                0x00,
                0x02};
        byte[] rapdu = new byte[(1024 - 2)];
        byte[] sw = new byte[2];
        /* 返回两字节的状态字 */
        l_ret = SendApdu(capdu, rapdu, sw);
        // Failure of any kind, whether timeout, other error or a wrong status word, collapses to
        // CODE_FAILED.
        if (l_ret > 0 && Arrays.equals(sw, okStatus)) {
            return CODE_SUCCESS;
        }

        return CODE_FAILED;
    }

    /**
     * 关闭读卡器
     *
     * @return err: 0  成功
     * -1 	  失败
     */
    @Override
    public long CloseDevice() {
        byte[] capdu = new byte[]{(byte) 0xFF,
                0x70,
                0x03,
                0x00,
                0x02,
                0x00,
                0x02};
        byte[] rapdu = new byte[(1024 - 2)];
        byte[] sw = new byte[2];
        /* 返回两字节的状态字 */

        long l_ret = SendApdu(capdu, rapdu, sw);
        // Unlike OpenDevice, a non-positive SendApdu result such as -2 or -3 is returned as is.
        // Only a wrong status word is mapped to CODE_FAILED.
        if (l_ret > 0) {
            if (Arrays.equals(sw, okStatus)) {
                return CODE_SUCCESS;
            } else
            {
                l_ret = CODE_FAILED;
            }
        }
        return l_ret;
    }

    /**
     * APDU指令发送函数，函数将cApdu指令发送给读卡器。
     *
     * @param cApdu     ：发送给读卡器的APDU指令
     * @param rApdu     ：存放读卡器应答信息APDU数据
     * @param rApduSw   : 返回两字节的状态字
     * @return l_ret: > 0 :  读卡器应答数据的长度（含状态字）
     * -2 ：超时； -3 ：其他错误
     */
    @Override
    public long SendApdu(byte[] cApdu, byte[] rApdu, byte[] rApduSw) {
        long l_ret;
        // Callers must pass rApduSw with room for 2 bytes and rApdu with room for the reply minus
        // 2. The local buffer caps a reply at 1024 bytes, so callers size rApdu at 1022.
        if (link == null || cApdu == null) {
            return ERR_CODE_OTHER;
        }

        try {
            byte[] resultRecvBuffer = new byte[1024];
            int resultRecvLen = 0;
            l_ret = ERR_CODE_OTHER;

            //**********************************************拉出发送数据**************************************//
            resultRecvLen = link.transceive(cApdu, resultRecvBuffer, 10000L);
            //**********************************************根据返回信息的长度做相关处理**************************************//
            if (resultRecvLen > 0) {
                // Example: a 5-byte reply puts bytes 3–4 into rApduSw and bytes 0–2 into rApdu,
                // then returns 5. A 1-byte reply makes the status copy start at index -1 and
                // throw, which ends in ERR_CODE_OTHER.
                byte[] tmp = new byte[resultRecvLen];
                System.arraycopy(resultRecvBuffer, 0, tmp, 0, resultRecvLen);
                System.arraycopy(tmp, resultRecvLen - 2, rApduSw, 0, 2);

                if (resultRecvLen > 2) {
                    System.arraycopy(tmp, 0, rApdu, 0, resultRecvLen - 2);
                }
                l_ret = resultRecvLen;
            } else
            {
                // A reply length of zero or less from transceive is reported as a timeout.
                l_ret = ERR_CODE_TIMEOUT;
            }
        }catch(Exception  e){
            // Any exception, including a bad arraycopy into an undersized caller buffer, is logged
            // and reported as ERR_CODE_OTHER.
            l_ret = ERR_CODE_OTHER;
            LogUtil.e("SendApdu",e.getMessage());
        }
        return l_ret;
    }

    //获取蓝牙库的版本号
    public static String GetBLELibVersion(){
        return "V0001";
    }
}
