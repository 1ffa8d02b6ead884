package Lib.Error;

/**
 * Codes are grouped by high byte: 0x01xx link and transfer, 0x02xx data and parameters, 0x03xx
 * authentication, 0x04xx Plus mode. Every value is distinct, so a code maps back to exactly one
 * constant.
 */
public class ErrorCode {
	public static final int ERR_OK =			0x00;

	public static final int ERR_NOLINK =		0x0101;	//not connect
	public static final int ERR_TRANS =			0x0102;	//error in trans
	public static final int ERR_TIMEOUT =		0x0104;	//time out error
	public static final int ERR_NODATA_FOR_GET =	0x0103;	//no data for get
	
	public static final int ERR_NO_USERDATA =	0x0201;	//no user information
	public static final int ERR_PARA =			0x0202;	//error in parameter
	public static final int ERR_SHAKE_AUTHEN =	0x0301;	//error mutual authenticate
	public static final int ERR_NO_FUNC =		0x0105;

	//for Plus Mode
	public static final int ERR_PLUS_OK	=						0x90;
	/**
	 * Like ERR_PLUS_OK above, this is a single-byte status and sits outside the 0x04xx Plus error
	 * range.
	 */
	public static final int ERR_PLUS_CMDOK =					0x0A;
		
	//plus mode
	public static final int ERR_PLUS_CRC_2 	=				0x0401;
	public static final int ERR_PLUS_AUTHEN	=				0x0406;	//error in mutual authenticate 		
	public static final int ERR_PLUS_CRC_1	=				0x0405;	//error in first CRC check
	public static final int ERR_PLUS_INVALID_CMD =			0x040B;	//diffrent encipher-decipher command sequence
	public static final int ERR_PLUS_CMD_OVERFLOW =			0x0407;	//command number overflow
	public static final int ERR_PLUS_INVALID_MAC =			0x0408;	//run the command without setting the MAC in the mutual authentication command
	public static final int ERR_PLUS_BLKNUM_NO =       		0x040A;	//error in MAC mutual authentication 
	public static final int ERR_PLUS_INVALID_BLKNUM =		0x0409;	//block number is not 1 in the mutual authentication command
	public static final int ERR_PLUS_GRANTED =				0x04FF;
	public static final int ERR_PLUS_CONDITION_SATISFY =	0x0404;
	public static final int ERR_PLUS_LENGTH =				0x040C;
	public static final int ERR_PLUS_MANIPULATION =			0x040F;	//mysterious forgery fault
}
