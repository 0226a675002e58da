package cn.telvotec.defines;

/**
 * Defaults to not locked with 0 retries left. The same defaults apply after reset.
 */
public class PinResult {
	public PinResult(){reset();}
	public void reset(){
		isLock = false;
		retryNum = 0;
	}

	public boolean isLock; //($out) BOOL			*pIsLock,/*[Out] 卡是否已经锁定*/
	public int retryNum; //($out) int             *pRetryNum/*[Out] 剩余错误次数*/
}
