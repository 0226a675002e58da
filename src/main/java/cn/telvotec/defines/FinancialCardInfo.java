package cn.telvotec.defines;

/**
 * Holds the result of a financial card type query. The flag and type always start at not-ok and
 * TYPE_UNKNOWN.
 */
public class FinancialCardInfo {
	public FinancialCardInfo() {
		reset();
	}
	/**
	 * Restores the defaults so the same object can be reused for another query.
	 */
	public void reset()
	{
		//($in out) BOOL      *pRet;// [out] 是否获取成功
		ok = false;
		cardType = CardType.TYPE_UNKNOWN; //金融卡类型
	}
	public boolean isOK()
	{
		return ok;
	}
	public void setIsOK(boolean isOk)
	{
		ok = isOk;
	}
	public CardType getCardType()
	{
		return cardType;
	}
	public void setCardType(CardType cardtype)
	{
		cardType = cardtype;
	}

	/**
	 * getValue gives the numeric code 1 to 5, with 5 for an unknown type.
	 */
	public enum CardType
	{
		TYPE_DEBIT_CARD(1),//借记卡;
		TYPE_CREDIT_CARD(2),//贷记卡;
		TYPE_SEMI_CREDIT_CARD(3),//准贷记卡;
		TYPE_CASH_CARD(4),//现金卡;
		TYPE_UNKNOWN(5);//未知类型;
		private int value = 0;
		CardType(int value)
		{
			this.value = value;
		}

		public final int getValue()
		{
			return value;
		}

	};

	//($in out) BOOL      *pRet;// [out] 是否获取成功
	private boolean ok = false;
	private CardType   cardType = CardType.TYPE_UNKNOWN; //金融卡类型

}
