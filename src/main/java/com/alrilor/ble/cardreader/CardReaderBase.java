package com.alrilor.ble.cardreader;

/**
 * 读卡器基类: 卡片上电、状态、下电与APDU传输
 */
public abstract class CardReaderBase {

    /**
     * 最近一次取得的卡片ATS, 未取得时为null
     */
    protected byte[] arrATS;

    /**
     * 功能描述: 获取卡片的ATS
     */
    public abstract byte[] GetCardATS();

    /**
     * 功能描述: 获取当前卡的状态
     */
    public abstract long GetDeviceState();

    /**
     * 功能描述: 打开读卡器(卡片上电)
     */
    public abstract long OpenDevice();

    /**
     * 功能描述: 关闭读卡器(卡片下电)
     */
    public abstract long CloseDevice();

    /**
     * 功能描述: 发送APDU命令
     * @param cApdu   APDU命令
     * @param rApdu   应答数据(不含状态字)
     * @param rApduSw 两字节状态字
     * @return 应答长度(含状态字), 失败时小于等于0
     */
    public abstract long SendApdu(byte[] cApdu, byte[] rApdu, byte[] rApduSw);
}
