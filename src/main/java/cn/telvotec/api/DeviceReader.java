/*
 * Wraps one card session tied to a single reader, so that callers can open and close the device
 * and then work with the card through it: PIN handling, card and application data, random bytes,
 * the certificate, and hashing, signing and verifying. Each method returns the session's long
 * status code, where 0 means success in openDevice and closeDevice. Results are written into
 * holder objects that the caller passes in. Hashing, signing and verifying each run as init,
 * update and final steps on that one session.
 */
package cn.telvotec.api;

import cn.telvotec.api2.CardSession;
import cn.telvotec.apdu.DebugLog;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.FinancialCardInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.HashAlgList;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.HashResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignAlgInfo;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.SignResult;
import cn.telvotec.defines.StringResult;
import cn.telvotec.reader.CardReader;

public class DeviceReader {
	/**
	 * Created once in the constructor and used by every method, so all calls on one DeviceReader
	 * share the same session state.
	 */
	private CardSession core = null;
	private CardReader cardReader = null;
	
	public DeviceReader(CardReader cardReader) {
		core = new CardSession();
		this.cardReader = cardReader;
		
		// Debug logging is switched off each time a DeviceReader is built.
		DebugLog.setEnabled(false);
	}
	
	public CardReader getCardReader() {
		return cardReader;
	}
	
	public static String getVersion(){
		return "3.0.11.14";
	}
	
	/**
	 * Opens the session on the reader first; a non-zero code returns at once, so the container
	 * directory is only loaded after a successful open, and its code becomes the result.
	 */
	public long openDevice()
	{
		long ret = 0;
		ret = core.open(cardReader);
		if (0 != ret)
		{
			return ret;
		}
		
		//再打开USBKey
		ret = core.loadContainerDirectory();
		
		return ret;
	}
	
	/**
	 * Resets the channel and only closes it if the reset returned 0; a failed reset returns its
	 * code and skips the close.
	 */
	public long closeDevice()
	{
		long ret = 0;
		
		//先关闭pcsc
		ret = core.resetChannel();
	    if (0 != ret)
	    {
	        return ret;
	    }
	    
	    //再关闭USBKey
	    ret = core.closeChannel();
	    
		return ret;
	}
	
	public long reset()
	{
		return core.resetReader();
	}

	
	public long lock() 
	{
		return core.lockReader();
	}

	
	public long unlock() 
	{
		return core.unlockReader();
	}
	
	public long getPinRange (PinLenRange range)	
	{
		return core.readPinLenRange(range);
	}	
	
	public long changePin(String sOldPin, String sNewPin, PinResult pinResult)
	{
		return core.changePin(sOldPin, sNewPin, pinResult);
	}
	
	/**
	 * Login is a PIN check; pinResult receives the session's PIN outcome.
	 */
	public long login(String sPin,PinResult pinResult) 		
	{
		return core.verifyPin(sPin, pinResult);
	}
	    
	public long logout() 
	{
		return core.logout();
	}
	    
	public long iseIDCard(BoolResult result) 			
	{
		return core.queryFlag(result);
	}
	    
	public long getCardBankNO( StringResult result ) 
	{
		return core.readCardNumber(result);
	}
	
	public long getFinancialCardInfo(FinancialCardInfo cardInfo) 		
	{
		return core.readFinancialCardInfo(cardInfo);
	}

	public long getAbilityInfo(AbilityInfo abilityInfo) 
	{
		return core.readAbilityInfo(abilityInfo);
	}	
	
	public long getAppInfo(AppInfo appInfo)
	{
		return core.readAppInfo(appInfo);
	}
	
	public long getRandom(RandomLen randomLen, ByteResult result) 		
	{
		return core.generateRandom(randomLen, result);
	}
	
	/**
	 * Returns the signing certificate as raw bytes; the CertInfo overload below returns it as
	 * parsed text fields instead.
	 */
	public long getCert( ByteResult result ) 
	{
		return core.readSignCert(result);
	}
	
	public long getCert( CertInfo certInfo ) 
	{
		return core.readSignCertInfo(certInfo);
	}
	
	public long getHashAlgs (HashAlgList algList) 
	{
		return core.listHashAlgs(algList);
	}
	
	/**
	 * Starts a hash; hashUpdate can then be called repeatedly with chunks, and hashFinal writes
	 * the digest.
	 */
	public long hashInit(HashAlg hashAlg, HashDataFrom hashDataFrom)
	{
		return core.beginHash(hashAlg, hashDataFrom);
	}

	
	public long hashUpdate( byte[] data )
	{
		return core.updateHashData(data);
	}
	
	public long hashFinal( HashResult result )
	{
		return core.finishHash(result);
	}

	
	
	public long getSignAlg(SignAlgInfo signAlgInfo)	 
	{
		return core.getSignAlg(signAlgInfo);
	}
		
	public long getSignAlgs(SignAlgList algList)	 
	{
		return core.listSignAlgs(algList);
	}

	/**
	 * Starts a signature, fed through signUpdate and completed by signFinal into a SignResult.
	 */
	public long signInit(SignAlg signAlg, HashDataFrom hashDataFrom)	 
	{
		return core.beginSignByAlg(signAlg,hashDataFrom,true);
	}

	
	public long signUpdate( byte[] data )
	{
		return core.updateSignData(data);
	}
	
	public long signFinal( SignResult result )
	{
		return core.finishSign(result);
	}

	/**
	 * The signature to check is given up front; data then goes through verifyUpdate, and
	 * verifyFinal sets result.result.
	 */
	public long verifyInit(SignResult signResult, HashDataFrom hashDataFrom)	 
	{ 			
		return core.beginVerify(signResult, hashDataFrom, true);
	}

	public long verifyUpdate( byte[] data )
	{
		return core.updateVerifyData(data);
	}
	
	public long verifyFinal( BoolResult result )
	{
		return core.verifySignature(result);
	}	
}
