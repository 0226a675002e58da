package com.cyletra.eid.sdk.data;

/**
 * @Description: Byte值封装
 */

public class ByteResult{
    /**
     * 结果数组
     */
    public byte[] arrData;
}
