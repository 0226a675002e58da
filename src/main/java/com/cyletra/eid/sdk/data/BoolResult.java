package com.cyletra.eid.sdk.data;

/**
 * @Description: 布尔值封装
 */

public class BoolResult{
    /**
     * 结果
     */
    public boolean data;
}
