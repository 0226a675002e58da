/*
 * Hands out the shared account instance and generates a new RSA key pair on each call.
 */
package com.veltefen.rsa;

import com.veltefen.sdk.EidCardException;

public class EidRSAFactory {
	
	/**
	 * 获取开通国徽账户的实例
	 * @return
	 */
	public static EIDBrokerageAccount getEidRSAForAccount() throws EidCardException {
		return EidImplForRSA.newInstance();
	}
}
