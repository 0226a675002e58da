package com.veltefen.sdk.entity;

/**
 * 签名算法列表实体
 */
public class VelteFenSignAlg {
    /**
     * 签名算法名称
     */
    private String signAlgName;

    /**
     * 签名算法值
     */
    private int signAlgValue;

    /**
     * 获取签名算法名称
     *
     * @return 签名算法名称
     */
    public String getSignAlgName() {
        return signAlgName;
    }
    /**
     * 设置签名算法名称
     *
     * @param signAlgName 签名算法名称
     */
    public void setSignAlgName(String signAlgName) {
        this.signAlgName = signAlgName;
    }

    /**
     * 获取签名算法值
     *
     * @return 签名算法值
     */
    public int getSignAlgValue() {
        return signAlgValue;
    }
    /**
     * 设置签名算法值
     *
     * @param signAlgValue 签名算法值
     */
    public void setSignAlgValue(int signAlgValue) {
        // Holds the algorithm value that getSignList parses as an integer from the card's entry.
        // The name is the constant name of that entry.
        this.signAlgValue = signAlgValue;
    }
}
