package com.cyletra.eid.sdk.data.eiduai;

import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.PinLenRange;

/**
 * @Description: 统一应用接口的结果结构, 与 cn.telvotec.defines 中同样的结构共用字段
 */

public class UaiInfo {

    /** 卡片能力信息 */
    public static class ABILITY_INFO extends AbilityInfo {
    }

    /** PIN码长度范围 */
    public static class PinMinMaxLen extends PinLenRange {
    }

    /** PIN码校验结果 */
    public static class PinResult extends cn.telvotec.defines.PinResult {
    }

    /** 字符串结果 */
    public static class StringResult {
        /**
         * Starts as an empty string, so a caller never sees null when nothing was filled in.
         */
        public String strData = "";
    }

    /** 文件表中的一个文件: ID 与字节长度 (cn.telvotec.api2.FileLists 的条目) */
    public static class FileInfo {
        /**
         * Both values are Java ints.
         */
        public int ulFileID;
        /**
         * Length in bytes.
         */
        public int ulFileLen;
    }
}
