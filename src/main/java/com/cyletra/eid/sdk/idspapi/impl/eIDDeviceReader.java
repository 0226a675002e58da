package com.cyletra.eid.sdk.idspapi.impl;

import cn.telvotec.api.DeviceReader;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.FinancialCardInfo;

public class eIDDeviceReader extends ApiHolder {

    /**
     * The reader given here is only handed to the shared api inside open().
     */
    private CardReader cardReader = null;

    //构造一个iddeviceReader
    public eIDDeviceReader(CardReader reader){
        cardReader = reader;
    }

    /**
     * 获取软件供应商发布的项目版本号
     *
     * @return 版本号
     */
    public static String getVersion(){

        return DeviceReader.getVersion();
    }

    /**
     * 打开数字证书软件动态库, 连接设备
     *
     * @return 返回码
     */
    public long open(){

        // Device initialisation runs only after the reader opens successfully; otherwise the open
        // error is returned.
        long rv = api.openReader(cardReader);
        if(0L != rv)
        {
            return rv;
        }
        else
        {
            return api.initDevice();
        }

    }

    /**
     * 关闭数字证书软件动态库
     *
     * @return 返回码
     */
    public long close(){
        // The session is ended before the reader is closed; if ending it fails, the reader stays
        // open and that error is returned.
        long rv = api.finishSession();
        if(0L != rv)
        {
            return rv;
        }
        else
        {
            return api.closeReader();
        }

    }

    /**
     * 查询设备当前状态
     *
     * @param cardStat 设备当前状态
     * @return 返回码
     */

    public long getState(java.lang.Object cardStat){
        // cardStat is passed on but ignored by queryState, so the result is carried only in the
        // return code.
        return api.queryState(cardStat);
    }

    /**
     * 重启卡片
     *
     * @return 返回码
     */
    public long reset(){

        return api.resetDevice();

    }

    /**
     * 锁定设备
     *
     * @return 返回码
     */
    public long lock(){
        return api.lockDevice();
    }

    /**
     * 解锁设备
     *
     * @return 返回码
     */
    public long unLock(){
        return api.unlockDevice();
    }

    /**
     * 判断是否是金融卡
     * @param isEidCard    true 表示金融卡， false表示非金融卡
     * @return             返回码
     */
    public long iseIDCard(BoolResult isEidCard){
        return api.isEidCard(isEidCard);
    }

    /**
     * 读取金融卡相关内容
     * @param info  金融卡数据结构
     * @return      返回码
     */
    public long getFinancialCardInfo(FinancialCardInfo info){
        return api.getFinancialInfo(info);
    }

}
