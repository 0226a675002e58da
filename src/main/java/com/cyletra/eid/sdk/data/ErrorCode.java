/*
 * Defines numeric result codes and turns any code into a Chinese description. A code is read as
 * two halves: the upper part selects a layer, one of six ERR_BASE_* values, and the low 16 bits
 * give the type, either a small SDK value or a card status word such as 0x6A82.
 * getErrorDescription masks the code into those halves and asks getLayerName for the layer text.
 * It then matches the type against a long nested conditional to pick the message. Everything is
 * static and keeps no state, so the class needs no instance and calls can come in any order.
 */
package com.cyletra.eid.sdk.data;

/**
 * @Description: 结果码
 */

public class ErrorCode {

    /**
     * Layer bases use only the upper 16 of 32 bits and leave the low half zero, so a full code is
     * a base plus a type. For example, ERR_BASE_CARD + ERR_PIN_FAILED gives 0xe0100039, which
     * getErrorDescription splits back into the card layer and a PIN failure. The l suffix makes
     * each a positive long, so values above 0x7FFFFFFF don't turn negative.
     */
    public static final long ERR_BASE_CARD = 0xe0100000l;       /** 卡片应用层 */
    public static final long ERR_BASE_CONTEXT = 0xe0110000l;    /** 应用上下文环境层 */
    public static final long ERR_BASE_UAI = 0xe0120000l;        /** 统一应用接口层 */
    public static final long ERR_BASE_CARDDEVICE = 0xe0130000l; /** 卡设备层 */
    public static final long ERR_BASE_IDSP = 0xe0140000l;       /** IDSP层 */
    public static final long ERR_BASE_USER = 0xe0150000l;       /** 用户定义错误 */

    /**
     * The type values below fit in the low 16 bits and are meant to be combined with a layer base.
     * On their own, with the layer part zero, getErrorDescription can't name a layer and prints
     * only the number.
     */
    public static final long ERR_SUCCESS = 0x00000000l;         /** 操作成功 */
    public static final long ERR_UNKNOWN = 0x00000001l;         /** 未知错误 */
    public static final long ERR_NOT_SUPPORT = 0x00000002l;     /** 函数不支持 */
    public static final long ERR_BAD_CARD_OBJ = 0x00000003l;    /** 卡对象错误 */
    public static final long ERR_BAD_CARDDEV_OBJ = 0x00000004l; /** 卡设备对象错误 */
    public static final long ERR_INVALID_PARAM = 0x00000005l;   /** 参数错误 */
    public static final long ERR_BAD_LEN = 0x00000006l;         /** 数据长度错误 */
    public static final long ERR_BAD_ALG = 0x00000007l;         /** 算法错误 */
    public static final long ERR_BAD_PADDING = 0x00000008l;     /** 填充或反填充错误 */
    public static final long ERR_BAD_IV = 0x00000009l;          /** 初始化向量错误 */
    public static final long ERR_BAD_KEY = 0x0000000al;         /** 密钥错误 */
    public static final long ERR_BAD_MODE = 0x0000000bl;        /** 对称算法模式错误 */
    public static final long ERR_BAD_ROLE = 0x0000000cl;        /** 错误的角色 */
    public static final long ERR_BAD_FILE_ID = 0x0000000dl;     /** 文件ID错误 */
    public static final long ERR_BAD_DIR_NAME = 0x0000000el;    /** 目录名错误 */
    public static final long ERR_FILE_EXIST = 0x0000000fl;      /** 指定的文件已存在 */
    public static final long ERR_FILE_NOT_EXIST = 0x00000010l;  /** 指定的文件不存在 */
    public static final long ERR_BAD_KEY_TYPE = 0x00000011l;    /** 密钥类型错误 */
    public static final long ERR_CONTAINER_EXIST = 0x00000012l; /** 指定的容器已存在 */
    public static final long ERR_CONTAINER_NOT_EXIST = 0x00000013l; /** 指定的容器不存在 */
    public static final long ERR_INVALID_CONTAINER = 0x00000014l;   /** 无效的容器 */
    public static final long ERR_NOT_INIT = 0x00000015l;            /** 未完成初始化 */
    public static final long ERR_LIST_DEV = 0x00000016l;            /** 枚举设备错误 */
    public static final long ERR_DEV_HANDLE = 0x00000017l;          /** 设备句柄错误 */
    public static final long ERR_DEV_NAME = 0x00000018l;            /** 设备名错误 */
    public static final long ERR_NO_DEV = 0x00000019l;              /** 无法找到设备 */
    public static final long ERR_DEVICE_OPEN = 0x0000001al;         /** 打开设备失败 */
    public static final long ERR_FUNC_ADDRESS = 0x0000001bl;        /** 加载函数地址错误 */
    public static final long ERR_NO_MEMORY = 0x0000001cl;           /** 没有足够的内存 */
    public static final long ERR_BAD_PIN_LEN = 0x0000001dl;         /** PIN码长度错误 */
    public static final long ERR_BAD_FILE_OFFSET = 0x0000001el;     /** 文件偏移错误 */
    public static final long ERR_SESSION_INDEX = 0x0000001fl;       /** 会话密钥索引错误 */
    public static final long ERR_USER_CANCEL = 0x00000020l;         /** 用户已取消 */
    public static final long ERR_OPEN_MUTEX = 0x00000021l;          /** 打开互斥错误 */
    public static final long ERR_NO_OPEN_DEV = 0x00000022l;         /** 无法找到已打开的设备 */
    public static final long ERR_NO_ABILITY_DATA = 0x00000023l;     /** 未找到能力文件 */
    public static final long ERR_BAD_CARD_NAME = 0x00000024l;       /** 设备名错误 */
    public static final long ERR_BAD_FILESYSTEM = 0x00000025l;      /** 文件系统错误 */
    public static final long ERR_KEYTYPE_NO_SUITE = 0x00000026l;    /** 指定的算法与密钥类型不匹配 */
    public static final long ERR_MULTI_DEVICE = 0x00000027l;        /** 不允许插入多个设备 */
    public static final long ERR_CALC = 0x00000028l;                /** 计算错误 */
    public static final long ERR_NO_SN_BIND = 0x00000029l;          /** 没有绑定SN */

    /**
     * Numbering jumps from 0x29 to 0x30 here and from 0x39 to 0x40 below. Types in these gaps
     * match no branch and are described as 未知错误码.
     */
    public static final long ERR_DEV_DISABLE = 0x00000030l;             /** 设备禁用 */
    public static final long ERROR_READ_HASHMAP_FAILED = 0x00000031l;   /** 读取HashMap错误 */
    public static final long ERROR_READ_EID_NUM_FAILED = 0x00000032l;   /** 读取eID号错误 */
    public static final long ERROR_PADDING_TYPE = 0x00000033l;          /** 填充类型错误 */
    public static final long ERROR_PADDING_DATA_LENGTH = 0x00000034l;   /** 填充数据长度错误 */
    public static final long ERROR_UNPADDING_DATA = 0x00000035l;        /** 反填充数据错误 */
    public static final long ERR_DEV_NOT_OPEN = 0x00000036l;            /** 设备未打开 */
    public static final long ERR_DEV_OPEN_FAILED = 0x00000037l;         /** 设备打开失败 */
    public static final long ERR_CARD_LOCK = 0x00000038l;               /** eID卡已被锁定 */
    public static final long ERR_PIN_FAILED = 0x00000039l;              /** PIN校验失败 */

    /**
     * 0x41 to 0x44 are tested at the very end of the description chain, after all status words.
     * Each branch is an exact match, so that order does not change their results.
     */
    public static final long ERR_NOT_EID_CARD = 0x00000040l;            /** 不是eID卡 */
    public static final long ERR_HASH_ALG_NOT_SUPPORTED = 0x00000041l;  /** 指定的Hash算法不支持 */
    public static final long ERR_ASYM_ALG_NOT_SUPPORTED = 0x00000042l;  /** 指定的非对称算法不支持 */
    public static final long ERR_HASH_NOT_INIT = 0x00000043l;           /** hash未初始化 */
    public static final long ERR_HASH_NOT_UPDATE = 0x00000044l;         /** hash未更新 */
    /**
     * From here on the types are card response status words, with SW1 in the high byte and SW2 in
     * the low byte. For example, 0x6A82 has SW1 0x6A and SW2 0x82, and they still fit the 16-bit
     * type field.
     */
    public static final long ERR_FILE_SHORT = 0x00006282l;              /** 文件长度小于Le */
    public static final long ERR_FILE_INVALID = 0x00006283l;            /** 选择文件无效 */
    public static final long ERR_FCI_P2_INVALID = 0x00006284l;          /** FCI格式与P2指定的不符 */
    /**
     * Only 0x6300 itself uses this constant. Status words 0x63C0 to 0x63CF are recognised in
     * getErrorDescription by a mask, tested before any exact status-word match.
     */
    public static final long ERR_NODATA_OR_INVALID = 0x00006300l;       /** 无数据或导入的数据无效 */
    public static final long ERR_MEMORY = 0x00006581l;                  /** 内存错误 */
    public static final long ERR_LC_OR_LE = 0x00006700l;                /** Lc或Le有错 */
    public static final long ERR_SAFE_MSG_NOT_SUPPORT = 0x00006882l;    /** 不支持安全报文 */
    public static final long ERR_CMD_UN_ACCEPT = 0x00006901l;           /** （命令不接受）无效状态 */
    public static final long ERR_CMD_FILE_INCOM = 0x00006981l;          /** 命令与文件结构不相容 */
    public static final long ERR_NOT_SAFE = 0x00006982l;                /** 安全状态不满足 */
    public static final long ERR_AUTHEN_METHOD_LOCKED = 0x00006983l;    /** 认证方法（个人密码）锁定 */
    public static final long ERR_DATA_INVALID = 0x00006984l;            /** 引用数据无效 */
    public static final long ERR_CONDITION_INVALID = 0x00006985l;       /** 使用条件不满足 */
    public static final long ERR_NOT_EF = 0x00006986l;                  /** 不满足命令执行的条件（不是当前的EF） */
    public static final long ERR_SAFE_MSG_MISSING = 0x00006987l;        /** 安全报文数据项丢失 */
    public static final long ERR_SAFE_MSG_WRONG = 0x00006988l;          /** 安全报文数据项不正确 */
    public static final long ERR_DATA_PARAM_WRONG = 0x00006A80l;        /** 数据域参数不正确 */
    public static final long ERR_FUN_NOT_SUPPORT = 0x00006A81l;         /** 功能不支持 */
    public static final long ERR_FILE_MISSING = 0x00006A82l;            /** 没有找到文件 */
    public static final long ERR_RECORD_MISSING = 0x00006A83l;          /** 没有找到记录 */
    public static final long ERR_NO_SPACE = 0x00006A84l;                /** 没有足够的空间 */
    public static final long ERR_P1_P2_WRONG = 0x00006A86l;             /** P1，P2参数不正确 */
    public static final long ERR_DATA_MISSING = 0x00006A88l;            /** 未找到引用数据 */
    public static final long ERR_GREATER_THAN_EF = 0x00006B00l;         /** 参数错误（偏移地址超出了EF） */
    /**
     * getErrorDescription compares this with ==, so only exactly 0x6C00 gets this text, and a 6CXX
     * with nonzero XX falls through to the default message. The same exact match applies to
     * ERR_GREATER_THAN_EF above.
     */
    public static final long ERR_LE_WRONG = 0x00006C00l;                /** 6CXX长度错误（Le不正确，‘XX’表示实际长度） */
    public static final long ERR_INS_WRONG = 0x00006D00l;               /** 不正确的INS */
    public static final long ERR_CLA_WRONG = 0x00006E00l;               /** 不正确的CLA */
    public static final long ERR_DATA_WRONG = 0x00006F00l;              /** 数据无效 */
    public static final long ERR_MAC_WRONG = 0x00009302l;               /** MAC无效 */
    public static final long ERR_APP_LOCK = 0x00009303l;                /** 应用已被永久锁定 */
    public static final long ERR_ABNORMAL_CODE = 0x00009401l;           /** 功能（算法或其它）不支持 */
    public static final long ERR_KEY_NOTFOUND = 0x00009403l;            /** 密钥未找到 */

    /**
     * 功能描述: 获取结果码描述
     * @param errorCode 结果码
     * @return 返回结果码描述
     */
    public static String getErrorDescription(long errorCode)
    {
        // A code of exactly zero returns the success text before any masking, so neither
        // getLayerName nor the chain runs for it.
        if (0 == errorCode)
            return "操作成功";

        // 0xFFFF0000 is an int literal equal to -65536, and widened to long it becomes
        // 0xFFFFFFFFFFFF0000. Every bit from 16 upward is therefore kept, not only bits 16 to 31.
        // For 0xe0120006 this gives layer 0xe0120000, and the next line gives type 0x0006.
        long errorLayer = errorCode & 0xFFFF0000;
        long errorType = errorCode & 0x0000FFFF;

        // An empty layer name means the upper part matches no ERR_BASE_* value, and the whole code
        // is then printed in decimal. A bare status word 0x6A82, with layer zero, comes out as 结果码
        // ： 27266.
        if (getLayerName(errorLayer).length() <= 0)
            return "结果码 ： " + errorCode;

        // User-layer types are not looked up: the low half is printed as a decimal number. So
        // 0xe0150005 yields the layer name followed by 结果码 ： 5, not 参数错误.
        if (errorLayer == ErrorCode.ERR_BASE_USER)
            return getLayerName(errorLayer) + "结果码 ： " + errorType;

        // Each branch compares the type for equality and the first hit wins; type zero under a
        // known layer, such as 0xe0100000, yields 操作成功. In the 63CX branch, 0x63C3 masks with
        // 0xFFF0 to 0x63C0 and yields 剩余错误次数为3, while 0x63C0 yields the locked text. A type that
        // matches nothing ends in 未知错误码. Adding a code means inserting another ternary and one
        // more closing parenthesis at the end.
        return  getLayerName(errorLayer) + " ： " +
                ((0 == errorType) ? "操作成功" :
                ((ErrorCode.ERR_UNKNOWN == errorType) ? "未知错误" :
                ((ErrorCode.ERR_NOT_SUPPORT == errorType) ? "函数不支持" :
                ((ErrorCode.ERR_BAD_CARD_OBJ == errorType) ? "卡对象错误" :
                ((ErrorCode.ERR_BAD_CARDDEV_OBJ == errorType) ? "卡设备对象错误" :
                ((ErrorCode.ERR_INVALID_PARAM == errorType) ? "参数错误" :
                ((ErrorCode.ERR_BAD_LEN == errorType) ? "数据长度错误" :
                ((ErrorCode.ERR_BAD_ALG == errorType) ? "算法错误" :
                ((ErrorCode.ERR_BAD_PADDING == errorType) ? "填充或反填充错误" :
                ((ErrorCode.ERR_BAD_IV == errorType) ? "初始化向量错误" :
                ((ErrorCode.ERR_BAD_KEY == errorType) ? "密钥错误" :
                ((ErrorCode.ERR_BAD_MODE == errorType) ? "对称算法模式错误" :
                ((ErrorCode.ERR_BAD_ROLE == errorType) ? "错误的角色" :
                ((ErrorCode.ERR_BAD_FILE_ID == errorType) ? "文件ID错误" :
                ((ErrorCode.ERR_BAD_DIR_NAME == errorType) ? "目录名错误" :
                ((ErrorCode.ERR_FILE_EXIST == errorType) ? "指定的文件已存在" :
                ((ErrorCode.ERR_FILE_NOT_EXIST == errorType) ? "指定的文件不存在" :
                ((ErrorCode.ERR_BAD_KEY_TYPE == errorType) ? "密钥类型错误" :
                ((ErrorCode.ERR_CONTAINER_EXIST == errorType) ? "指定的容器已存在" :
                ((ErrorCode.ERR_CONTAINER_NOT_EXIST == errorType) ? "指定的容器不存在" :
                ((ErrorCode.ERR_INVALID_CONTAINER == errorType) ? "无效的容器" :
                ((ErrorCode.ERR_NOT_INIT == errorType) ? "未完成初始化" :
                ((ErrorCode.ERR_LIST_DEV == errorType) ? "枚举设备错误" :
                ((ErrorCode.ERR_DEV_HANDLE == errorType) ? "设备句柄错误" :
                ((ErrorCode.ERR_DEV_NAME == errorType) ? "设备名错误" :
                ((ErrorCode.ERR_NO_DEV == errorType) ? "无法找到设备" :
                ((ErrorCode.ERR_DEVICE_OPEN == errorType) ? "打开设备失败" :
                ((ErrorCode.ERR_FUNC_ADDRESS == errorType) ? "加载函数地址错误" :
                ((ErrorCode.ERR_NO_MEMORY == errorType) ? "没有足够的内存" :
                ((ErrorCode.ERR_BAD_PIN_LEN == errorType) ? "PIN码长度错误" :
                ((ErrorCode.ERR_BAD_FILE_OFFSET == errorType) ? "文件偏移错误" :
                ((ErrorCode.ERR_SESSION_INDEX == errorType) ? "会话密钥索引错误" :
                ((ErrorCode.ERR_USER_CANCEL == errorType) ? "用户已取消" :
                ((ErrorCode.ERR_OPEN_MUTEX == errorType) ? "打开互斥错误" :
                ((ErrorCode.ERR_NO_OPEN_DEV == errorType) ? "无法找到已打开的设备" :
                ((ErrorCode.ERR_NO_ABILITY_DATA == errorType) ? "未找到能力文件" :
                ((ErrorCode.ERR_BAD_CARD_NAME == errorType) ? "设备名错误" :
                ((ErrorCode.ERR_BAD_FILESYSTEM == errorType) ? "文件系统错误" :
                ((ErrorCode.ERR_KEYTYPE_NO_SUITE == errorType) ? "指定的算法与密钥类型不匹配" :
                ((ErrorCode.ERR_MULTI_DEVICE == errorType) ? "不允许插入多个设备":
                ((ErrorCode.ERR_CALC == errorType) ? "计算错误" :
                ((ErrorCode.ERR_NO_SN_BIND == errorType) ? "没有绑定SN" :
                ((ErrorCode.ERR_DEV_DISABLE == errorType) ? "设备禁用" :
                ((ErrorCode.ERROR_READ_HASHMAP_FAILED == errorType) ? "读取HashMap错误" :
                ((ErrorCode. ERROR_READ_EID_NUM_FAILED == errorType) ? "读取eID号错误" :
                ((ErrorCode.ERROR_PADDING_TYPE == errorType) ? "填充类型错误" :
                ((ErrorCode.ERROR_PADDING_DATA_LENGTH == errorType) ? "填充数据长度错误" :
                ((ErrorCode.ERROR_UNPADDING_DATA == errorType) ? "反填充数据错误" :
                ((ErrorCode.ERR_DEV_NOT_OPEN == errorType) ? "设备未打开" :
                ((ErrorCode.ERR_DEV_OPEN_FAILED == errorType) ? "设备打开失败" :
                ((ErrorCode.ERR_CARD_LOCK == errorType) ? "eID卡已被锁定" :
                ((ErrorCode.ERR_PIN_FAILED == errorType) ? "PIN校验失败" :
                ((ErrorCode.ERR_NOT_EID_CARD == errorType) ? "不是eID卡" :
                // 63CX：低4位为剩余错误次数
                ((0x63C0 == (errorType & 0xFFF0)) ?
                (0 == (errorType & 0xF) ? "认证方法（个人密码）锁定" : "剩余错误次数为" + String.format("%d", errorType & 0x000F)) :
                (ERR_FILE_SHORT == errorType ? "文件长度小于Le" :
                ((ERR_FILE_INVALID == errorType) ? "选择文件无效" :
                ((ERR_FCI_P2_INVALID == errorType) ? "FCI格式与P2指定的不符" :
                ((ERR_NODATA_OR_INVALID == errorType) ? "无数据或导入的数据无效" :
                ((ERR_MEMORY == errorType) ? "内存错误" :
                ((ERR_LC_OR_LE == errorType) ? "Lc或Le有错" :
                ((ERR_SAFE_MSG_NOT_SUPPORT == errorType) ? "不支持安全报文" :
                ((ERR_CMD_UN_ACCEPT == errorType) ? "（命令不接受）无效状态" :
                ((ERR_CMD_FILE_INCOM == errorType) ? "命令与文件结构不相容" :
                ((ERR_NOT_SAFE == errorType) ? "安全状态不满足" :
                ((ERR_AUTHEN_METHOD_LOCKED == errorType) ? "认证方法（个人密码）锁定" :
                ((ERR_DATA_INVALID == errorType) ? "引用数据无效" :
                ((ERR_CONDITION_INVALID == errorType) ? "使用条件不满足" :
                ((ERR_NOT_EF == errorType) ? "不满足命令执行的条件（不是当前的EF）" :
                ((ERR_SAFE_MSG_MISSING == errorType) ? "安全报文数据项丢失" :
                ((ERR_SAFE_MSG_WRONG == errorType) ? "安全报文数据项不正确" :
                ((ERR_DATA_PARAM_WRONG == errorType) ? "数据域参数不正确" :
                ((ERR_FUN_NOT_SUPPORT == errorType) ? "功能不支持" :
                ((ERR_FILE_MISSING == errorType) ? "没有找到文件" :
                ((ERR_RECORD_MISSING == errorType) ? "没有找到记录" :
                ((ERR_NO_SPACE == errorType) ? "没有足够的空间" :
                ((ERR_P1_P2_WRONG == errorType) ? "P1，P2参数不正确" :
                ((ERR_DATA_MISSING == errorType) ? "未找到引用数据" :
                ((ERR_GREATER_THAN_EF == errorType) ? "参数错误（偏移地址超出了EF）" :
                ((ERR_LE_WRONG == errorType) ? "6CXX长度错误（Le不正确，‘XX’表示实际长度）" :
                ((ERR_INS_WRONG == errorType) ? "不正确的INS" :
                ((ERR_CLA_WRONG == errorType) ? "不正确的CLA" :
                ((ERR_DATA_WRONG == errorType) ? "数据无效" :
                ((ERR_MAC_WRONG == errorType) ? "MAC无效" :
                ((ERR_APP_LOCK == errorType) ? "应用已被永久锁定" :
                ((ERR_ABNORMAL_CODE == errorType) ? "功能（算法或其它）不支持" :
                ((ERR_KEY_NOTFOUND == errorType) ? "密钥未找到" :
                ((ErrorCode.ERR_HASH_ALG_NOT_SUPPORTED == errorType) ? "指定的Hash算法不支持":
                ((ErrorCode.ERR_ASYM_ALG_NOT_SUPPORTED == errorType) ? "指定的非对称算法不支持" :
                ((ErrorCode.ERR_HASH_NOT_INIT == errorType) ? "Hash未init":
                ((ErrorCode.ERR_HASH_NOT_UPDATE == errorType) ? "Hash未update" : "未知错误码"
        ))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))))));
    }

    /**
     * 功能描述: 获取错误码层级名称（通过获取错误码所处的层级）
     * @param errorLayer 错误码所处的层级
     * @return 返回层级名称
     */
    private static String getLayerName(long errorLayer) {
        // Matches the masked layer against the six bases by exact equality and returns a display
        // name. Several names carry a trailing space that ends up in the final text.
        if (errorLayer == ErrorCode.ERR_BASE_CARD)
            return "卡片应用层 ";
        if (errorLayer == ErrorCode.ERR_BASE_CONTEXT)
            return "应用上下文环境层";
        if (errorLayer == ErrorCode.ERR_BASE_UAI)
            return "统一应用接口层 ";
        if (errorLayer == ErrorCode.ERR_BASE_CARDDEVICE)
            return "卡设备层 ";
        if (errorLayer == ErrorCode.ERR_BASE_IDSP)
            return "IDSP层错误";
        if (errorLayer == ErrorCode.ERR_BASE_USER)
            return "用户层错误";
        // The empty string is the not-found signal that getErrorDescription tests by length. A new
        // layer base therefore needs its own branch here, or its codes print as raw numbers.
        return "";
    }
}
