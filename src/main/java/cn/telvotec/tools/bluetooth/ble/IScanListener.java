package cn.telvotec.tools.bluetooth.ble;

/**
 * @ClassName: IScanListener
 * @Description: 蓝牙设备扫描回调接口
 */
public interface IScanListener {
    /**
     * 扫描到设备回调
     *
     * @param result
     * @return void
     */
    void onScanFound(BleResult result);

    /**
     * 扫描失败回调
     *
     * @return void
     */
    void onScanFailed(int errorCode);

    /**
     * 扫描结束回调
     *
     * @return void
     */
    void onScanFinished();
}
