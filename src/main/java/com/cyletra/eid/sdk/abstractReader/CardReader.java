package com.cyletra.eid.sdk.abstractReader;

import com.cyletra.eid.sdk.data.ByteResult;

/**
 * @Description: 读卡器抽象类
 */

public abstract class CardReader {

    /**
     * The default boxed 0 is always replaced by the constructor argument, which may be null.
     */
    private Object deviceHandle = 0;

    /**
     * The handle is stored as given and handed back by GetDeviceHandle; subclasses decide what
     * object it holds.
     */
    public CardReader(Object deviceHandle)
    {
        this.deviceHandle = deviceHandle;
    }

    /**
     * 功能描述: 获取读卡器句柄
     * @return 返回读卡器句柄
     */
    public Object GetDeviceHandle() {
        // Returns the same reference passed to the constructor.
        return deviceHandle;
    }

    /**
     * 功能描述: 获取读卡的ATS
     * @return 返回卡片的ATS码
     */
    public abstract byte[] GetCardATS();

    /**
     * 功能描述: 获取当前设备状态
     * @return 是否获取当前设备状态
     */
    public abstract long GetDeviceState();

    /**
     * 功能描述: 打开读卡器
     * @return 是否打开读卡器
     */
    public abstract long OpenDevice();

    /**
     * 功能描述: 关闭读卡器
     * @return 是否关闭读卡器
     */
    public abstract long CloseDevice();

    /**
     * 功能描述: 执行APDU命令
     * @param sendBuf  发送的APDU命令
     * @param recvBuf  APDU命令的响应
     * @return 是否执行APDU命令
     */
    public abstract long SendApdu(byte[] sendBuf, ByteResult recvBuf, ByteResult sw);

    /**
     * 功能描述: 重置所有当前读卡的有关信息
     * @return 是否重置所有当前读卡的有关信息
     */
    public abstract long Reset();

    /**
     * 功能描述: 锁住读卡信息
     * @return 是否锁住设备
     */
    public abstract long Lock();

    /**
     * 功能描述: 释放锁
     * @return 是否释放锁设备
     */
    public abstract long Unlock();

}
