package Lib.General;

import FWPubLib.pl_javacall;

/**
 * Convert中包含数据进制转换类，并且提供统一的错误码定义。<br>
 * 
 * */
public class Convert
{

	/** 错误码：参数有误 */
	public static final char ERR_GEN_PARA					= 0x7d;

	
	/**
	 * 十六进制转换为ASCII码
	 * @param        pIn		十六进制字符
	 * @param        pOut		ASCII码
	 * @param        iInLen		字符串长度
	 * @return       1
	 */	
	public int hex2asc(char[] pIn, char[] pOut, int iInLen)
	{
		pl_javacall obj = new pl_javacall();
	
		// The length handed on is twice iInLen, so pOut must be sized for that: 3 input chars need
		// 6 in pOut.
		obj._hex_a(pOut, pIn, iInLen * 2);
		
		// Always 1; the outcome of the conversion is not reported to the caller.
		return 1;
	}
	
	
	/**
	 * ASCII码转换为十六进制
	 * @param        pIn		ASCII码
	 * @param        pOut		十六进制字符
	 * @param        iInLen		字符串长度
	 * @return       转换后长度, 0转换有误
	 */	
	public int asc2hex(char[] pIn, char[] pOut, int iInLen)
	{
		int	iLen;
		
		pl_javacall obj = new pl_javacall();
	
		iLen = obj._a_hex(pOut, pIn, iInLen);
		
		return iLen;
	}
}
