package com.cyletra.eid.sdk.data;

/**
 * @Description: 用于存储金融卡信息
 */

public class FinancialCardInfo {

    /**
     * These initial values match reset(), which the constructor calls again.
     */
    private boolean ok = false;                     /** 读取金融卡信息结果, true: 读取成功  false: 读取失败 */
    private String  issuerName = "";                /** 发卡行名称 */
    /**
     * CardType.UNKNOWN_CARD is 5, so an unread card reports 5, not 0.
     */
    private int cardType = CardType.UNKNOWN_CARD;   /** 银行卡类型 */
    private String  cardNo = "";                    /** 银行卡号*/

    /**
     * 功能描述: 构造函数，标准JavaBean组件
     */
    public FinancialCardInfo() { reset(); }

    /**
     * 功能描述: 重置对象数据
     */
    public void reset()
    {
        ok = false;
        cardType = CardType.UNKNOWN_CARD;
        issuerName = "";
        cardNo = "";
    }

    /**
     * 功能描述: 获取状态
     * @return true:获取成功 false:获取失败
     */
    public boolean isOK() {
        return ok;
    }

    /**
     * 功能描述: 设置状态
     * @param ok 需要设置的状态
     */
    public void setIsOK(boolean ok) {
        // This is set by the reader. The other fields are only meaningful to callers while this is
        // true.
        this.ok = ok;
    }

    /**
     * 功能描述: 获取银行卡类型
     * @return 返回银行卡类型
     */
    public int getCardType() {
        return cardType;
    }

    /**
     * 功能描述: 设置银行卡类型
     * @param cardType 需要设置的卡类型
     */
    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    /**
     * 功能描述: 获取发卡行名称
     * @return 返回发卡行名称
     */
    public String getIssuerName() {
        return issuerName;
    }

    /**
     * 功能描述: 设置发卡行名称
     * @param issuerName 需要设置的发卡行名称
     */
    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    /**
     * 功能描述: 获取银行卡号
     * @return 返回银行卡号
     */
    public String getCardNo() {
        return cardNo;
    }

    /**
     * 功能描述: 设置银行卡号
     * @param cardNo 需要设置的银行卡号
     */
    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    /**
     * @Description: 用于存储银行卡类型
     */
    public class CardType {
        public static final int DEBIT_CARD = 1;             /** 借记卡 */
        public static final int CREDIT_CARD = 2;            /** 贷记卡 */
        public static final int SEMI_CREDIT_CARD = 3;       /** 准贷记卡 */
        public static final int CASH_CARD = 4;              /** 储值卡 */
        public static final int UNKNOWN_CARD = 5;           /** 未知银行卡 */
        /**
         * Shares the value 3 with SEMI_CREDIT_CARD, so a card type compares equal to either name.
         */
        public static final int SEMI_CREADIT_CARD = 3;      /** 准贷记卡 */
    }
}
