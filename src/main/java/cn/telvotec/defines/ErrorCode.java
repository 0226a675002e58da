/*
 * Maps numeric result codes to Chinese descriptions. A full result is a layer base combined with a
 * 16-bit code. The bits above the low 16 name the reporting layer, and the code is either a
 * library code from 1 to 82 or a status word returned by the card. getErrorDescription splits the
 * value into those two parts, asks getLayerDescription for the layer label, and then picks the
 * code text from one if-else chain. The class holds only constants and static methods, so it keeps
 * no state and needs no call order.
 */
package cn.telvotec.defines;

public class ErrorCode {
	/**
	 * Layer bases differ only in bits 16 to 19 above the shared 0xe01 prefix and keep the low 16
	 * bits zero, so a code can be added or ORed in without overlap: ERR_BASE_CARDDEVICE plus
	 * ERR_BAD_KEY (10) gives 0xe013000a.
	 */
	public static final long ERR_BASE_CARD             	= 0xe0100000L;	//业务层从这里开始
	public static final long ERR_BASE_CONTEXT			= 0xe0110000L;
	public static final long ERR_BASE_UAI				= 0xe0120000L;	//统一应用层从这里开始
	public static final long ERR_BASE_CARDDEVICE        = 0xe0130000L;	//卡设备层从这里开始
	public static final long ERR_BASE_EID              	= 0xe0140000L;
	/**
	 * The user layer is handled apart in getErrorDescription: its codes are printed as decimal
	 * numbers rather than looked up in the text chain.
	 */
	public static final long ERR_BASE_USER              = 0xe0150000L;

	//下面是各层的结果码
	public static final long ERR_SUCCESS             	= 0L;
	/**
	 * Codes from here to ERR_NOT_SUPPORTED_RANDOM_LEN are small library codes. They are not
	 * contiguous: 42 to 47, 58 to 63 and 74 to 79 are not assigned. A new code must not reuse a
	 * value already taken by another constant, including the card status words below.
	 */
	public static final long ERR_UNKNOWN             	= 1L;
	public static final long ERR_NOT_SUPPORT         	= 2L;
	public static final long ERR_BAD_CARD_OBJ        	= 3L;
	public static final long ERR_BAD_CARDDEV_OBJ     	= 4L;
	public static final long ERR_INVALID_PARAM       	= 5L;
	public static final long ERR_BAD_LEN             	= 6L;
	public static final long ERR_BAD_ALG             	= 7L;
	public static final long ERR_BAD_PADDING         	= 8L;
	public static final long ERR_BAD_IV              	=9L;
	public static final long ERR_BAD_KEY             	= 10L;
	public static final long ERR_BAD_MODE            	= 11L;
	public static final long ERR_BAD_ROLE            	= 12L;
	public static final long ERR_BAD_FILE_ID         	= 13L;
	public static final long ERR_BAD_DIR_NAME        	= 14L;
	public static final long ERR_FILE_EXIST          	= 15L;
	public static final long ERR_FILE_NOT_EXIST      	= 16L;
	public static final long ERR_BAD_KEY_TYPE        	= 17L;
	public static final long ERR_CONTAINER_EXIST     	= 18L;
	public static final long ERR_CONTAINER_NOT_EXIST 	= 19L;
	public static final long ERR_INVALID_CONTAINER   	= 20L;
	public static final long ERR_NOT_INIT            	= 21L;
	public static final long ERR_LIST_DEV            	= 22L;
	public static final long ERR_DEV_HANDLE          	= 23L;
	public static final long ERR_DEV_NAME            	= 24L;
	public static final long ERR_NO_DEV              	= 25L;
	public static final long ERR_DEVICE_OPEN         	= 26L;
	public static final long ERR_FUNC_ADDRESS        	= 27L;
	public static final long ERR_NO_MEMORY           	= 28L;
	public static final long ERR_BAD_PIN_LEN         	= 29L;
	public static final long ERR_BAD_FILE_OFFSET     	= 30L;
	public static final long ERR_SESSION_INDEX       	= 31L;
	public static final long ERR_USER_CANCEL         	= 32L;

	public static final long ERR_OPEN_MUTEX             = 33L;

	public static final long ERR_NO_OPEN_DEV            = 34L;

	public static final long ERR_NO_ABILITY_DATA        = 35L;

	public static final long ERR_BAD_CARD_NAME          = 36L;

	public static final long ERR_BAD_FILESYSTEM          = 37L;

	public static final long ERR_KEYTYPE_NO_SUITE       = 38L;

	public static final long ERR_MULTI_DEVICE           = 39L;

	public static final long ERR_CALC                   = 40L;

	public static final long ERR_NO_SN_BIND             = 41L;	//没有绑定SN（设备随机数）


	public static final long ERR_DEV_DISABLE          	= 48L;
	public static final long ERROR_READ_HASHMAP_FAILED          = 49L;
	public static final long ERROR_READ_EID_NUM_FAILED          = 50L;

	public static final long ERROR_PADDING_TYPE                 = 51L;
	public static final long ERROR_PADDING_DATA_LENGTH          = 52L;
	public static final long ERROR_UNPADDING_DATA               = 53L;

	public static final long ERR_DEV_NOT_OPEN         = 54L;
	public static final long ERR_DEV_OPEN_FAILED      = 55L;
public static final long ERR_CARD_LOCK = 56L;
	public static final long ERR_PIN_FAILED             = 57L;
	public static final long ERR_NOT_EID_CARD           = 64L;		//当前卡片不是eID卡

	//hash算法相关错误码
	public static final long ERR_HASH_ALG_NOT_SUPPORTED = 65L;		//當前hash算法不被支持
	public static final long ERR_ASYM_ALG_NOT_SUPPORTED = 66L;		//當前非對稱算法不被支持
	public static final long ERR_HASH_NOT_INIT          = 67L;		//Hash未init
	public static final long ERR_HASH_NOT_UPDATE        = 68L;		//Hash未update
	public static final long ERR_SIGN_NOT_INIT          = 69L;		//簽名未init
	public static final long ERR_SIGN_NOT_UPDATE        = 70L;		//簽名未update
	public static final long ERR_VERIFY_NOT_INIT        = 71L;		//驗籤未init
	public static final long ERR_VERIFY_NOT_UPDATE      = 72L;		//驗籤未update
	public static final long ERR_NOT_FOUND_SUPPORTED_HASH_ALG 	= 73L;	//未找到支持的hash算法
	public static final long ERR_NOT_FOUND_SUPPORTED_SIGN_ALG 	= 80L;	//未找到支持的簽名算法
	public static final long ERR_INVALID_APP_INFO 				= 81L;	//應用專用信息對象未初始化
	public static final long ERR_NOT_SUPPORTED_RANDOM_LEN 		= 82L;	//不支持的隨機數長度


	//卡返回错误代码
	public static final long ERR_FILE_SHORT             = 0x6282;   //文件长度小于Le
	/**
	 * Card status words start here. Each fits in 16 bits, so it goes under a layer base the same
	 * way as a library code. Its value is far above 82, so the two groups never collide in the
	 * shared chain.
	 */
	public static final long ERR_FILE_INVALID           = 0x6283;   //选择文件无效
	public static final long ERR_FCI_P2_INVALID         = 0x6284;   //FCI格式与P2指定的不符

	/**
	 * 0x6300 is not caught by the retry-count branch in getErrorDescription, since 0x6300 masked
	 * with 0xfff0 stays 0x6300, not 0x63c0.
	 */
	public static final long ERR_NODATA_OR_INVALID        = 0x6300;   //无数据或导入的数据无效
	public static final long ERR_MEMORY                     = 0x6581;   //内存错误

	public static final long ERR_LC_OR_LE            		= 0x6700;   //Lc或Le有错
	public static final long ERR_SAFE_MSG_NOT_SUPPORT       = 0x6882;   //不支持安全报文
	public static final long ERR_CMD_UN_ACCEPT              = 0x6901;   //（命令不接受）无效状态
	public static final long ERR_CMD_FILE_INCOM             = 0x6981;   //命令与文件结构不相容
	public static final long ERR_NOT_SAFE                   = 0x6982;   //安全状态不满足
	/**
	 * The same text is produced for a 0x63c0 code, where the retry count in the low nibble is
	 * zero.
	 */
	public static final long ERR_AUTHEN_METHOD_LOCKED       = 0x6983;   //认证方法（个人密码）锁定
	public static final long ERR_DATA_INVALID               = 0x6984;   //引用数据无效
	public static final long ERR_CONDITION_INVALID          = 0x6985;   //使用条件不满足
	public static final long ERR_NOT_EF                     = 0x6986;   //不满足命令执行的条件（不是当前的EF）
	public static final long ERR_SAFE_MSG_MISSING           = 0x6987;   //安全报文数据项丢失
	public static final long ERR_SAFE_MSG_WRONG             = 0x6988;   //安全报文数据项不正确
	public static final long ERR_DATA_PARAM_WRONG           = 0x6A80;   //数据域参数不正确
	public static final long ERR_FUN_NOT_SUPPORT          = 0x6A81;   //功能不支持
	public static final long ERR_FILE_MISSING               = 0x6A82;   //没有找到文件
	public static final long ERR_RECORD_MISSING             = 0x6A83;   //没有找到记录
	public static final long ERR_NO_SPACE                   = 0x6A84;   //没有足够的空间
	public static final long ERR_P1_P2_WRONG                = 0x6A86;   //P1，P2参数不正确
	public static final long ERR_DATA_MISSING               = 0x6A88;   //未找到引用数据
	public static final long ERR_GREATER_THAN_EF            = 0x6B00;   //参数错误（偏移地址超出了EF）
	/**
	 * getErrorDescription compares the whole code, so only exactly 0x6C00 gets this text; a status
	 * word such as 0x6C10 reaches the final 未知错误码 branch.
	 */
	public static final long ERR_LE_WRONG                   = 0x6C00;   //6CXX长度错误（Le不正确，‘XX’表示实际长度）
	public static final long ERR_INS_WRONG                  = 0x6D00;   //不正确的INS
	public static final long ERR_CLA_WRONG                  = 0x6E00;   //不正确的CLA
	public static final long ERR_DATA_WRONG                 = 0x6F00;   //数据无效
	public static final long ERR_MAC_WRONG                  = 0x9302;   //MAC无效
	public static final long ERR_APP_LOCK                   = 0x9303;   //应用已被永久锁定
	public static final long ERR_ABNORMAL_CODE              = 0x9401;   //功能（算法或其它）不支持
	public static final long ERR_KEY_NOTFOUND               = 0x9403;   //密钥未找到

	/**
	 * Returns a Chinese description for a full result code. Zero gives 操作成功 whatever the layer.
	 * Otherwise the high part selects the layer label and the low 16 bits select the text. For
	 * example 0xe01363c2 splits into ERR_BASE_CARDDEVICE and 0x63c2, whose top 12 bits 0x63c mark
	 * a retry-count word, so the result is 卡设备层 followed by two spaces, then ： 剩余错误次数为2.
	 */
	public static String getErrorDescription(long lResult){
		String strRet = "未知错误码";
		if(ERR_SUCCESS == lResult){
			strRet = "操作成功";
		}else{
			// Clearing the low 16 bits leaves only the layer base; any bits set outside the known
			// bases give a layer that getLayerDescription does not recognise.
			long lLayer = lResult & ~0xffffL;
			// The low 16 bits hold either a library code or a card status word.
			long lCode = lResult & 0x0000ffffL;
			// An empty label means no known layer, which covers bare codes passed without a base.
			// Here the whole value is printed in decimal: 5 gives 结果码 ： 5 and the status word
			// 0x6982 gives 结果码 ： 27010.
			if(getLayerDescription(lLayer).length() <= 0){
				strRet = "结果码 ： " + lResult;
			}else {

				//如果是用户层错误
				if(ERR_BASE_USER == lLayer){
					// Only the decimal code follows the label, with no space before 结果码:
					// 0xe0150007 gives 用户层错误结果码 ： 7.
					strRet = getLayerDescription(lLayer) + "结果码 ： " + lCode;
				}else {
					// For the other layers the label is followed by a spaced colon and the text
					// chosen below. The card, unified interface and card device labels already end
					// in a space, so two spaces appear before the colon.
					strRet = getLayerDescription(lLayer) + " ： ";
					// A zero low part under a known base, such as 0xe0100000, is reported as that
					// layer's label followed by 操作成功.
					if(ERR_SUCCESS == lCode) {
						strRet = strRet +  "操作成功";
					}
					else if (ERR_UNKNOWN == lCode) {
						strRet = strRet + "未知错误";
					}
					else if (ERR_NOT_SUPPORT == lCode) {
						strRet = strRet + "函数不支持";
					}
					else if (ERR_BAD_CARD_OBJ == lCode) {
						strRet = strRet + "卡对象错误";
					}
					else if (ERR_BAD_CARDDEV_OBJ == lCode) {
						strRet = strRet + "卡设备对象错误";
					}
					else if (ERR_INVALID_PARAM == lCode) {
						strRet = strRet + "参数错误";
					}
					else if (ERR_BAD_LEN == lCode) {
						strRet = strRet + "数据长度错误";
					}
					else if (ERR_BAD_ALG == lCode) {
						strRet = strRet + "算法错误";
					}
					else if (ERR_BAD_PADDING == lCode) {
						strRet = strRet + "填充或反填充错误";
					}
					else if (ERR_BAD_IV == lCode) {
						strRet = strRet + "初始化向量错误";
					}
					else if (ERR_BAD_KEY == lCode) {
						strRet = strRet + "密钥错误";
					}
					else if (ERR_BAD_MODE == lCode) {
						strRet = strRet + "对称算法模式错误";
					}
					else if (ERR_BAD_ROLE == lCode) {
						strRet = strRet + "错误的角色";
					}
					else if (ERR_BAD_FILE_ID == lCode) {
						strRet = strRet + "文件ID错误";
					}
					else if (ERR_BAD_DIR_NAME == lCode) {
						strRet = strRet + "目录名错误";
					}
					else if (ERR_FILE_EXIST == lCode) {
						strRet = strRet + "指定的文件已存在";
					}
					else if (ERR_FILE_NOT_EXIST == lCode) {
						strRet = strRet + "指定的文件不存在";
					}
					else if (ERR_BAD_KEY_TYPE == lCode) {
						strRet = strRet + "密钥类型错误";
					}
					else if (ERR_CONTAINER_EXIST == lCode) {
						strRet = strRet + "指定的容器已存在";
					}
					else if (ERR_CONTAINER_NOT_EXIST == lCode) {
						strRet = strRet + "指定的容器不存在";
					}
					else if (ERR_INVALID_CONTAINER == lCode) {
						strRet = strRet + "无效的容器";
					}
					else if (ERR_NOT_INIT == lCode) {
						strRet = strRet + "未完成初始化";
					}
					else if (ERR_LIST_DEV == lCode) {
						strRet = strRet + "枚举设备错误";
					}
					else if (ERR_DEV_HANDLE == lCode) {
						strRet = strRet + "设备句柄错误";
					}
					else if (ERR_DEV_NAME == lCode) {
						strRet = strRet + "设备名错误";
					}
					else if (ERR_NO_DEV == lCode) {
						strRet = strRet + "无法找到设备";
					}
					else if (ERR_DEVICE_OPEN == lCode) {
						strRet = strRet + "打开设备失败";
					}
					else if (ERR_FUNC_ADDRESS == lCode) {
						strRet = strRet + "加载函数地址错误";
					}
					else if (ERR_NO_MEMORY == lCode) {
						strRet = strRet + "没有足够的内存";
					}
					else if (ERR_BAD_PIN_LEN == lCode) {
						strRet = strRet + "PIN码长度错误";
					}
					else if (ERR_BAD_FILE_OFFSET == lCode) {
						strRet = strRet + "文件偏移错误";
					}
					else if (ERR_SESSION_INDEX == lCode) {
						strRet = strRet + "会话密钥索引错误";
					}
					else if (ERR_USER_CANCEL == lCode) {
						strRet = strRet + "用户已取消";
					}
					else if (ERR_OPEN_MUTEX == lCode) {
						strRet = strRet + "打开互斥错误";
					}
					else if (ERR_NO_OPEN_DEV == lCode) {
						strRet = strRet + "无法找到已打开的设备";
					}
					else if (ERR_NO_ABILITY_DATA == lCode) {
						strRet = strRet + "未找到能力文件";
					}
					else if (ERR_BAD_CARD_NAME == lCode) {
						strRet = strRet + "设备名错误";
					}
					else if (ERR_BAD_FILESYSTEM == lCode) {
						strRet = strRet + "文件系统错误";
					}
					else if (ERR_KEYTYPE_NO_SUITE == lCode) {
						strRet = strRet + "指定的算法与密钥类型不匹配";
					}
					else if (ERR_MULTI_DEVICE == lCode) {
						strRet = strRet + "不允许插入多个设备";
					}
					else if (ERR_CALC == lCode) {
						strRet = strRet + "计算错误";
					}
					else if (ERR_NO_SN_BIND == lCode) {
						strRet = strRet + "没有绑定SN";
					}
					else if (ERR_DEV_DISABLE == lCode) {
						strRet = strRet + "设备禁用";
					}
					else if (ERROR_READ_HASHMAP_FAILED == lCode) {
						strRet = strRet + "读取HashMap错误";
					}
					else if (ERROR_READ_EID_NUM_FAILED == lCode) {
						strRet = strRet + "读取eID号错误";
					}
					else if (ERROR_PADDING_TYPE == lCode) {
						strRet = strRet + "填充类型错误";
					}
					else if (ERROR_PADDING_DATA_LENGTH == lCode) {
						strRet = strRet + "填充数据长度错误";
					}
					else if (ERROR_UNPADDING_DATA == lCode) {
						strRet = strRet + "反填充数据错误";
					}

					else if (ERR_DEV_NOT_OPEN == lCode) {
						strRet = strRet + "设备未打开";
					} else if (ERR_DEV_OPEN_FAILED == lCode) {
						strRet = strRet + "设备打开失败";
					}

					else if (ERR_CARD_LOCK == lCode) {
						strRet = strRet + "eID卡已被锁定";
					} else if (ERR_PIN_FAILED == lCode) {
						strRet = strRet + "PIN校验失败";
					} else if (ERR_NOT_EID_CARD == lCode) {
						// The next branch matches any code from 0x63c0 to 0x63cf. The low nibble
						// is the remaining retry count, so 0x63c3 gives 剩余错误次数为3 and 0x63c0 gives
						// the locked text.
						strRet = strRet + "不是eID卡";
					} else if (0x000063c0L == (0x0000fff0L & lCode)) {
						// 低4位为剩余错误次数
						if (0L == (0x0000000fL & lCode))
							strRet = strRet + "认证方法（个人密码）锁定";
						else
							strRet = strRet + "剩余错误次数为" + String
									.format("%d", (0x0000000fL & lCode));
					} else if (ERR_FILE_SHORT == lCode) {
						strRet = strRet + "文件长度小于Le";
					} else if (ERR_FILE_INVALID == lCode) {
						strRet = strRet + "选择文件无效";
					} else if (ERR_FCI_P2_INVALID == lCode) {
						strRet = strRet + "FCI格式与P2指定的不符";
					} else if (ERR_NODATA_OR_INVALID == lCode) {
						strRet = strRet + "无数据或导入的数据无效";
					} else if (ERR_MEMORY == lCode) {
						strRet = strRet + "内存错误";
					} else if (ERR_LC_OR_LE == lCode) {
						strRet = strRet + "Lc或Le有错";
					} else if (ERR_SAFE_MSG_NOT_SUPPORT == lCode) {
						strRet = strRet + "不支持安全报文";
					} else if (ERR_CMD_UN_ACCEPT == lCode) {
						strRet = strRet + "（命令不接受）无效状态";
					} else if (ERR_CMD_FILE_INCOM == lCode) {
						strRet = strRet + "命令与文件结构不相容";
					} else if (ERR_NOT_SAFE == lCode) {
						strRet = strRet + "安全状态不满足";
					} else if (ERR_AUTHEN_METHOD_LOCKED == lCode) {
						strRet = strRet + "认证方法（个人密码）锁定";
					} else if (ERR_DATA_INVALID == lCode) {
						strRet = strRet + "引用数据无效";
					} else if (ERR_CONDITION_INVALID == lCode) {
						strRet = strRet + "使用条件不满足";
					} else if (ERR_NOT_EF == lCode) {
						strRet = strRet + "不满足命令执行的条件（不是当前的EF）";
					} else if (ERR_SAFE_MSG_MISSING == lCode) {
						strRet = strRet + "安全报文数据项丢失";
					} else if (ERR_SAFE_MSG_WRONG == lCode) {
						strRet = strRet + "安全报文数据项不正确";
					} else if (ERR_DATA_PARAM_WRONG == lCode) {
						strRet = strRet + "数据域参数不正确";
					} else if (ERR_FUN_NOT_SUPPORT == lCode) {
						strRet = strRet + "功能不支持";
					} else if (ERR_FILE_MISSING == lCode) {
						strRet = strRet + "没有找到文件";
					} else if (ERR_RECORD_MISSING == lCode) {
						strRet = strRet + "没有找到记录";
					} else if (ERR_NO_SPACE == lCode) {
						strRet = strRet + "没有足够的空间";
					} else if (ERR_P1_P2_WRONG == lCode) {
						strRet = strRet + "P1，P2参数不正确";
					} else if (ERR_DATA_MISSING == lCode) {
						strRet = strRet + "未找到引用数据";
					} else if (ERR_GREATER_THAN_EF == lCode) {
						strRet = strRet + "参数错误（偏移地址超出了EF）";
					} else if (ERR_LE_WRONG == lCode) {
						strRet = strRet + "6CXX长度错误（Le不正确，‘XX’表示实际长度）";
					} else if (ERR_INS_WRONG == lCode) {
						strRet = strRet + "不正确的INS";
					} else if (ERR_CLA_WRONG == lCode) {
						strRet = strRet + "不正确的CLA";
					} else if (ERR_DATA_WRONG == lCode) {
						strRet = strRet + "数据无效";
					} else if (ERR_MAC_WRONG == lCode) {
						strRet = strRet + "MAC无效";
					} else if (ERR_APP_LOCK == lCode) {
						strRet = strRet + "应用已被永久锁定";
					} else if (ERR_ABNORMAL_CODE == lCode) {
						strRet = strRet + "功能（算法或其它）不支持";
					} else if (ERR_KEY_NOTFOUND == lCode) {
						strRet = strRet + "密钥未找到";
					} else if (ERR_HASH_ALG_NOT_SUPPORTED == lCode) {
						// The hash, signature and random-length codes from 65 to 82 are tested
						// after the card status words. All values in the chain differ, so only the
						// masked 0x63cX test depends on its place in the order.
						strRet = strRet + "指定的Hash算法不支持";
					} else if (ERR_ASYM_ALG_NOT_SUPPORTED == lCode) {
						strRet = strRet + "指定的非对称算法不支持";
					} else if (ERR_HASH_NOT_INIT == lCode) {
						strRet = strRet + "Hash未init";
					} else if (ERR_HASH_NOT_UPDATE == lCode) {
						strRet = strRet + "Hash未update";
					} else if (ERR_SIGN_NOT_INIT == lCode) {
						strRet = strRet + "签名未init";
					} else if (ERR_SIGN_NOT_UPDATE == lCode) {
						strRet = strRet + "签名未update";
					} else if (ERR_VERIFY_NOT_INIT == lCode) {
						strRet = strRet + "验签未init";
					} else if (ERR_VERIFY_NOT_UPDATE == lCode) {
						strRet = strRet + "验签未update";
					} else if (ERR_NOT_FOUND_SUPPORTED_HASH_ALG == lCode) {
						strRet = strRet + "未找到支持的Hash算法";
					} else if (ERR_NOT_FOUND_SUPPORTED_SIGN_ALG == lCode) {
						strRet = strRet + "未找到支持的签名算法";
					} else if (ERR_INVALID_APP_INFO == lCode) {
						strRet = strRet + "应用专用信息对象未初始化";
					} else if (ERR_NOT_SUPPORTED_RANDOM_LEN == lCode) {
						strRet = strRet + "不支持的随机数长度";
					}
					else{
						// Any low code not listed above, under a known layer other than the user
						// layer, ends with 未知错误码 after the label; 0xe0120063 gives the unified
						// interface label followed by 未知错误码.
						strRet = strRet + "未知错误码";
					}
				}
			}
		}
		  return strRet;
	}
	/**
	 * Returns the label for an exact layer base, or an empty string for anything else.
	 * getErrorDescription relies on that empty string to decide whether the value carries a known
	 * layer at all.
	 */
	private static String getLayerDescription(long lLayer){
		String strRet = "";
	  if(ERR_BASE_CARD == lLayer){
		  strRet = "卡片应用层 ";
	  }else if(ERR_BASE_CONTEXT== lLayer){
		  strRet = "应用上下文环境层";
	  }else if(ERR_BASE_UAI == lLayer){
		  strRet = "统一应用接口层 ";
	  }else if(ERR_BASE_CARDDEVICE == lLayer){
		  strRet = "卡设备层 ";
	  }else if(ERR_BASE_EID == lLayer){
		  // The eID and user labels already end in 错误 and carry no trailing space, unlike the
		  // card, unified interface and card device labels.
		  strRet = "eID层错误";
	  }else if(ERR_BASE_USER == lLayer){
		  strRet = "用户层错误";
	   }

		return strRet;
	}
}
