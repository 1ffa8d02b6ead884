package Lib.LCReader.T6;

import jcumf.umf_javacall;

/**
 * Card commands for the reader. When mCurPortType is 0x01, each method forwards to umf_javacall.
 * Otherwise it builds a frame with mProtocol and returns the transfer status narrowed to short.
 * Non-zero means failure, and -6 marks an empty reply.
 */
public class function_T6
{
/**
 * These are static, so the PCB and the redo flag are shared by every instance. fw_reset_desfire
 * sets GL_PCB to 0x02 on success and every APDU exchange changes it, so results depend on the
 * order of calls.
 */
public static char GL_PCB = 0x12;
public static int bRedo = 0x00;
// 0x01: every call is passed on to the native library
private char mCurPortType = 0x01;

private protocol_T6 mProtocol;


public short fw_anticoll(int icdev, short model, int[] SerNr)
{
	short i;
	int[] rlen= new int[2];
	int[] slen = new int[2];
	char[] buffer= new char[1024];
	char[] KeyStr= new char[1024];
	char[] sendbuf=new char[128];
	char[] head=new char[128];
	short status;
	
	if (mCurPortType == 0x01) {
		return umf_javacall.fw_anticoll( icdev, model, SerNr);
	}
	sendbuf[0] = head[0] = (char) model;
	sendbuf[1] = 0x50;
	head[2] = 0xb4;
	head[3] = 0x00;
	sendbuf[3] = 0x00;
	head[4] = 0x00;
	sendbuf[4] = 0x00;
	mProtocol.genSendBuf((char) 0x42, sendbuf, 5,
				(char) 0x42, head, 5,
				KeyStr,
				slen);
	status = (short)mProtocol.common_transfer(icdev,KeyStr,slen[0],buffer,rlen);
	if (status == 0 ) 
	{
		// An empty reply with status 0 is still reported as -6.
		if (rlen[0] == 0){
			return -6;
		}
		SerNr[0] = 0;
		for (i = 0; i < 4; ++i)
		{
			// buffer[k] lands at bits 8k, so the first byte is least significant: 11 22 33 44
			// gives 0x44332211.
			SerNr[0] += ((buffer[3-i] & 0x00ff) << (8*(3-i)));
		}		        
	}
	   
	return status;
}  

public short fw_select(int icdev, int SerNr, short[] Size)
{
char[] hex_buffer	= new char[1024];
char[] hex_key		= new char[1024]; 
int[]  length		= new int[2]; 
char[] sendbuf=new char[128];
char[] head=new char[128];
int[] rlen = new int[2];
short i;
short status;

if (mCurPortType == 0x01) {
	return umf_javacall.fw_select(icdev, SerNr, Size);
}

// The serial goes out least significant byte first, the order fw_anticoll reads it in, so SerNr
// from there can be passed straight in.
for (i = 0; i < 4; ++i)                  
  sendbuf[i] = head[i] = (char) (SerNr >> (8 * i) & 0x000000ff);

mProtocol.genSendBuf((char) 0x43, sendbuf, 4,
        (char) 0x43, head, 4,
        hex_key, length);


status = (short) mProtocol.common_transfer(icdev, hex_key, length[0],hex_buffer, rlen);

if (status == 0) {
Size[0] = (short)hex_buffer[0];
}

return status;
}  

public short fw_card(int icdev, short Model, int[] SerNr) 
{
	short[] Size=new short[2];
	int[] TagType=new int[2];
	short status;

	status = fw_request(icdev, Model, TagType);

	if (status == 0 ) 
	{
	   // Request, anticollision and select run in this order, and the first non-zero status stops
	   // the chain and is returned. Anticollision always uses model 0 here, whatever Model was.
	   status = fw_anticoll(icdev, (short) 0, SerNr);
	   if (status == 0) 
	      status = fw_select(icdev, SerNr[0], Size);
	}

	return status;
} 

public short fw_card_str(int icdev, short Model, char[] SerStr) 
{
int[] SerNr = new int[2];
short status;
short i;
char[] rdbuf=new char[8];
if (mCurPortType == 0x01) {
	return umf_javacall.fw_card_str(icdev, Model, SerStr);
}
status = fw_card(icdev, Model, SerNr);

if (status == 0 ) 
{
  // rdbuf gets the serial least significant byte first.
  for (i = 0; i < 4; ++i)
     rdbuf[i] = (char) ((SerNr[0] >> (8 * i)) & 0x000000ff);

  hex_a(SerStr, rdbuf, 8);
}

return status;    
} 

public short fw_authentication(int icdev, short Mode, short SecNr)
{
	short status;
	char[] hex_buffer	= new char[1024];
	char[] buffer	= new char[1024];
	char[] sendbuf=new char[128];
	char[] head=new char[128];
	int[] rlen = new int[2];
	int[] slen = new int[2];


	if (mCurPortType == 0x01) {
		return umf_javacall.fw_authentication( icdev, Mode, SecNr);
	}
	sendbuf[0] = head[0] = (char) Mode;
	sendbuf[1] = head[1] = (char) SecNr;
	// sectors above 15 are sent with a different address encoding
	if (SecNr > 0x0f) {
		// For example, sector 20 sends 4 and 80, and sector 33 sends 1 and 144 (1 * 16 + 128).
		// Sectors 0 to 15 leave sendbuf[2] at 0, while head always carries the raw sector.
		sendbuf[1] =(char) ((sendbuf[1]) % 16);
		sendbuf[2] = (char) (SecNr * 4);
		if (SecNr >= 32)
		      sendbuf[2] = (char) ((sendbuf[1])* 16 +128);
	} 

	mProtocol.genSendBuf((char) 0x44, sendbuf, 3,
        (char) 0x44, head, 2,
        hex_buffer, slen);
		
	status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);
	
	return status;
} 

public short fw_authentication_pass(int icdev, short Mode, short SecNr, char[] NKey)
{
	short status;
	char[] hex_buffer	= new char[1024];
	char[] buffer	= new char[1024];
	char[] sendbuf=new char[128];
	char[] head=new char[128];
	int[] rlen = new int[2];
	int[] slen = new int[2];

	if (mCurPortType == 0x01) {
		return umf_javacall.fw_authentication_pass( icdev, Mode, SecNr ,NKey );
	}

	sendbuf[0] = head[0] = (char) Mode;
	sendbuf[1] = head[1] = (char) SecNr;
	// head is mode, sector, then 6 key chars, hence length 8. NKey needs at least 6 chars or the
	// copy throws ArrayIndexOutOfBoundsException.
	for (short i = 0;i < 6;i ++){
		head[2+i] = NKey[i];
	}
	
	
	// sectors above 15 are sent with a different address encoding
	if (SecNr > 0x0f) {
		sendbuf[1] =(char) ((sendbuf[1]) % 16);
		sendbuf[2] = (char) (SecNr * 4);
		if (SecNr >= 32)
		      sendbuf[2] = (char) ((sendbuf[1])* 16 +128);
	} 

	mProtocol.genSendBuf((char) 0x60, sendbuf, 0,
        (char) 0x60, head, 8,
        hex_buffer, slen);
		
	status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);
	
	return status;
}

public short fw_write(int icdev, short Adr, char[] Data)
{
	char[] hex_buffer	= new char[1024];
	char[] buffer	= new char[1024];
	char[] sendbuf=new char[128];
	char[] head=new char[128];
	short status;
	int[] rlen = new int[2];
	int[] slen = new int[2];
	short i;

	if (mCurPortType == 0x01) {
	return umf_javacall.fw_write( icdev,  Adr,  Data);
	}
	// Arrays shorter than one 16-char block are refused with 0x8D before anything is sent.
	if (Data.length < 16)
	{
	return 0x8D;
	}

	// Only the first 16 chars are sent; the address plus the data makes the 17-char frame.
	for (i = 0; i < 16; i++)
	{
	  sendbuf[i+1] = head[i+1] = Data[i];
	}

	sendbuf[0] = head[0] = (char) Adr;

	mProtocol.genSendBuf((char) 0x47, sendbuf, 17,
						(char) 0x47, head, 17,
						hex_buffer, slen);
	
	status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);



	return status;
} 

public short fw_write_hex(int icdev, short Adr, char[] Data)
{
char[] hex_Data= new char[32];

if (mCurPortType == 0x01) {
	return umf_javacall.fw_write_hex( icdev,  Adr,  Data);
}
if (Data.length < 16)
  {
   return 0x8D;
  }

// Any non-zero result from a_hex is reported as 0x7D. Only the first 16 chars of hex_Data are then
// written.
if ((short)a_hex(hex_Data,Data,16) != 0) {
	return 0x7D;
}

return fw_write(icdev,Adr,hex_Data); 
}	 

public short fw_read(int icdev, short Adr, char[] Data)
{
char[] hex_buffer	= new char[1024];
char[] buffer	= new char[1024];
char[] sendbuf=new char[128];
char[] head=new char[128];
short status;
int[] rlen = new int[2];
int[] slen = new int[2];
short i;
if (mCurPortType == 0x01) {
return umf_javacall.fw_read(icdev, Adr, Data);
}
sendbuf[0] = head[0] = (char) Adr;

mProtocol.genSendBuf((char) 0x46, sendbuf, 1,
						(char) 0x46, head, 1,
						hex_buffer, slen);

status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);


if (status == 0)
  {
  // Data must hold at least 16 chars; fewer throws ArrayIndexOutOfBoundsException.
  for (i = 0; i < 16; i++)
     {
      Data[i] = buffer[i];
     }
  }


return status; 
}  

public short fw_read_hex(int icdev, short Adr, char[] Data)
{
char[] hex_Data= new char[32];
short status;

if (mCurPortType == 0x01) {
	return umf_javacall.fw_read_hex( icdev,  Adr,  Data);
}

// Data must hold 32 chars, twice the 16-char block read.
if (Data.length < 32){
	return 0x8D;
}

status = fw_read(icdev,Adr,hex_Data);

if (status == 0){
	hex_a(Data,hex_Data,32);
}

return status;
}	 

public short fw_changeKey(int icdev, short SecNr, char[] NKeyA, char[] AC, char[] NKeyB)
{
short i;
short E_Adr;
char[] E_Data=new char[128];

if (  (NKeyA.length < 6 ) || (AC.length < 4 ) || (NKeyB.length < 6 ))
  {
   return 0x8D;
  }

// Trailer layout: key A at 0-5, access bits at 6-9, key B at 10-15. The 128-char buffer passes
// fw_write's 16-char check.
for (i = 0; i < 6; ++i)
  {
   E_Data[i] = NKeyA[i];
   E_Data[i+10] = NKeyB[i];
  } 

for (i = 0; i < 4; ++i)
  {
   E_Data[i+6] = AC[i];
  }

// sector trailer block
E_Adr = (short)(4 * SecNr + 3);

// For example, sector 2 writes block 11 (4 * 2 + 3).
return fw_write(icdev,E_Adr,E_Data);
}	 

public short fw_changeKey_hex(int icdev, short SecNr, char[] NKeyA, char[] AC, char[] NKeyB)
{
char[] hex_KeyA=new char[32];
char[] hex_KeyB=new char[32];
char[] hex_KeyC=new char[32];
short status;

if (mCurPortType == 0x01) {
	return umf_javacall.fw_changeKey_hex( icdev,  SecNr,  NKeyA,  AC,  NKeyB);
}
// The inputs must be twice the counts passed to a_hex: 12, 8 and 12 for 6, 4 and 6.
if ( (NKeyA.length < 12)||(AC.length < 8)||(NKeyB.length <12))
{
	return 0x8D;
}

a_hex(hex_KeyA, NKeyA, 6);

a_hex(hex_KeyB, AC, 4);

a_hex(hex_KeyC, NKeyB, 6);

status = fw_changeKey(icdev,SecNr,hex_KeyA,hex_KeyB,hex_KeyC);
return status;
}	 

public short fw_initval(int icdev, short Adr, int Data)
{
char[] hex_Data= new char[17];
short status; 
short shift;  


	if (mCurPortType == 0x01) { 
	return umf_javacall.fw_initval( icdev,  Adr,  Data);
	}
// value block layout: value, inverted value, value, then address bytes
for (short i = 0;i<4;++i)
  {
	shift = (short)(8 * i);
	hex_Data[0 + i] = (char) (Data >> shift);
	hex_Data[8 + i] = (char) (Data >> shift);
	hex_Data[4 + i] = (char) (~Data >> shift);
  }
// Address chars alternate with their inverse, so Adr 5 gives 05 FA 05 FA in chars 12 to 15.
hex_Data[12] = (char) Adr;
hex_Data[14] = (char) Adr;
hex_Data[13] = (char) (~Adr & 0x00ff);
hex_Data[15] = (char) (~Adr & 0x00ff);

// hex_Data has 17 chars, so fw_write's length check passes.
status = fw_write(icdev,Adr,hex_Data); 

return status;
}	 

public short fw_increment(int icdev, short Adr, int Value)
{
char[] hex_buffer	= new char[1024];
char[] buffer	= new char[1024];
char[] sendbuf=new char[128];
char[] head=new char[128];
short status; 
int[] rlen = new int[2];
int[] slen = new int[2];



if (mCurPortType == 0x01) {
  return umf_javacall.fw_increment(icdev,Adr,Value);
}



sendbuf[0] = head[0] = (char) Adr;
// The value follows the address, least significant byte first.
for (short i = 0;i<4;++i)
  {
	sendbuf[i + 1] = head[i + 1] = (char) (Value >> 8 * i);
  }
mProtocol.genSendBuf((char) 0x48, sendbuf, 5,
						(char) 0x48, head, 5,
						hex_buffer, slen);
status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);

return status;
}	 

public short fw_decrement(int icdev, short Adr, int Value)
{
	char[] hex_buffer	= new char[1024];
	char[] buffer	= new char[1024];
	char[] sendbuf=new char[128];
	char[] head=new char[128];
	
	short status; 
	int[] rlen = new int[2];
	int[] slen = new int[2];

if (mCurPortType == 0x01) {
  return umf_javacall.fw_decrement(icdev,Adr,Value);
}

sendbuf[0] = head[0] = (char) Adr;
// Same layout as fw_increment: address, then value least significant byte first.
for (short i = 0 ; i < 4 ; ++i)
  {
    sendbuf[i+1] = head[i+1] = (char)(Value >> 8 * i);
  }
mProtocol.genSendBuf((char) 0x49, sendbuf, 5,
						(char) 0x49, head, 5,
						hex_buffer, slen);

status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);

return status;
}	 

public short fw_readval(int icdev, short Adr, int[] Value)
{
char[] hex_Data= new char[17];
short status;


if (mCurPortType == 0x01) {
	   return umf_javacall.fw_readval(icdev,Adr,Value);
}

status = fw_read(icdev,Adr,hex_Data);

if (status == 0)
  {
	Value[0] = 0;
	for(short i = 0 ; i < 4 ; ++ i)
      {
	   // Reads the first four chars least significant first, the order fw_initval writes the value
	   // in.
	   Value[0] += ((hex_Data[i] & 0x00ff) << (8 * i));
      }
  }

return status;
} 

public short fw_transfer(int icdev, short Adr)
{
char[] hex_buffer	= new char[1024];
char[] buffer	= new char[1024];
char[] sendbuf=new char[128];
char[] head=new char[128];
short status;
int[] rlen = new int[2];
int[] slen = new int[2];



if (mCurPortType == 0x01) 
{
    return umf_javacall.fw_transfer( icdev, Adr);
}

sendbuf[0] = head[0] = (char) Adr;

mProtocol.genSendBuf((char) 0x4b, sendbuf, 1,
						(char) 0x4b, head, 1,
						hex_buffer, slen);

status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);

return status;
} 

public short fw_restore(int icdev, short Adr)
{
char[] hex_buffer	= new char[1024];
char[] buffer	= new char[1024];
char[] sendbuf=new char[128];
char[] head=new char[128];
short status;
int[] rlen = new int[2];
int[] slen = new int[2];



if (mCurPortType == 0x01) 
{
      return umf_javacall.fw_restore(icdev,Adr);
}

sendbuf[0] = head[0] = (char) Adr;

mProtocol.genSendBuf((char) 0x4a, sendbuf, 1,
						(char) 0x4a, head, 1,
						hex_buffer, slen);

status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);

return status;
} 

public short fw_halt(int icdev)
{
char[] hex_buffer	= new char[1024];
char[] buffer	= new char[1024];
char[] sendbuf=new char[128];
char[] head=new char[128];
short status;
int[] rlen = new int[2];
int[] slen = new int[2];

if (mCurPortType == 0x01) {
	return umf_javacall.fw_halt( icdev);
}

mProtocol.genSendBuf((char) 0x45, sendbuf, 0,
						(char) 0x45, head, 0,
						hex_buffer, slen);

status=(short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);

return status;
} 

public short fw_reset(int icdev, int sec)
{
char[] hex_buffer	= new char[1024];
char[] buffer	= new char[1024];
char[] sendbuf=new char[128];
char[] head=new char[128];
short status;
int[] rlen = new int[2];
int[] slen = new int[2];

if (mCurPortType == 0x01) 
{
	return umf_javacall.fw_reset(icdev,sec);
}

for (short i = 0;i < 2;i++) 
{
	// sec goes out high byte first, the reverse of the other multi-byte fields: sec 10 gives 0x00
	// then 0x0A.
	sendbuf[i] =  head[i] = (char) (sec >> 8 * (1 - i));
}

mProtocol.genSendBuf((char) 0x4e, sendbuf, 2,
						(char) 0x4e, head, 2,
						hex_buffer, slen);

status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);

return status;
} 

public short fw_read_ultralt(int icdev, short Adr, char[] Data)
{
char[] Mpro=new char[128];
short status;
short i;


// fw_read copies 16 chars, so Mpro must be larger than the 4 kept. The port-type check happens
// inside fw_read.
status=fw_read(icdev, Adr,Mpro);
if (status == 0){
	for (i=0;i<4;i++) 
	{
		Data[i]=Mpro[i];
	}
}
return status;
}  




public short fw_write_ultralt(int  icdev, short Adr, char[] Data)
{
char[] Mpro=new char[17];
short status;
short i;


// Data needs 4 chars. The rest of the 17-char block stays 0, so fw_write's length check passes and
// fw_write makes the port-type check.
for (i=0;i<4;i++) 
{
	Mpro[i]=Data[i];
}
status=fw_write(icdev, Adr,Mpro);
return status;
}  



public short fw_anticoll2(int icdev, byte Cascadelevel, long[] SerNr)
{
     int[] rlen=new int[2];
	 int[] slen = new int[2];
     char[] buffer=new char[1024];
     char[] KeyStr=new char[1024];
     char[] sendbuf=new char[128];
     char[] head=new char[128];
     short  status;

	 char i;
	if (mCurPortType == 0x01) 
	{
    	return umf_javacall.fw_anticoll2(icdev,Cascadelevel,SerNr);
	}

      head[0] = (char)Cascadelevel;
	  head[1] = (char)0x50;
	  head[2] = 0;
	  head[3] = 0;
	  head[4] = 0;
   
       mProtocol.genSendBuf((char) 0x00, sendbuf, 5,(char) 0xb2, head, 5,KeyStr, slen);
       status = (short)mProtocol.common_transfer(icdev,KeyStr,slen[0],buffer,rlen); 
	  	if (status == 0)
	   {
		   if (rlen[0] == 0)
	        return -6;

		  SerNr[0] = 0;
	      for (i = 0; i < 4; ++i)
	       {
	         SerNr[0] += ((buffer[3-i] & 0x00ff) << (8 *(3- i)));
	       }
	   }

	return status;

}  


public short fw_select2(int icdev, long SerNr)
{

     char[] hex_buffer	 = new char[1024];
     char[] hex_key        = new char[1024];
     int [] length=new  int[2]; 
     int [] rlen=new  int[2];
	 char[] sendbuf=new char[128];
     char[] head=new char[128];
     short status;
	 char i;


	if (mCurPortType == 0x01) {
    	return umf_javacall.fw_select2(icdev, SerNr);

	}
  
	for (i = 0; i < 4; ++i)          
	  sendbuf[i] = head[i] =(char) ((SerNr >> ( 8 * i)) & 0x000000ff);

	mProtocol.genSendBuf((char) 0x00, sendbuf, 4,
	        (char) 0xb3, head, 4,
	        hex_key, length);
	status = (short) mProtocol.common_transfer(icdev, hex_key, length[0],hex_buffer, rlen);
	
	return status;
}  


public short fw_reset_desfire(int icdev, byte[] outlenfer, byte[] outbuffer)
{
	
	char[] KeyStr		= new char[128];
	char[] hex_key		= new char[1024]; 
	char[] buffer		= new char[1024];
	int[] rlen = new int[2];
	int[] slen = new int[2];
	char[] sendbuf=new char[128];
	short status;
	char i;
	
	if (mCurPortType == 0x01) {
		return umf_javacall.fw_reset_desfire(icdev,outlenfer, outbuffer);
	}

	KeyStr[0] = (char) 0x60 ;
	sendbuf[0] = (char) 0x50 ;
	mProtocol.genSendBuf((char) 0x00, sendbuf, 1,(char) 0xa5, KeyStr, 1,hex_key, slen);
	status = (short) mProtocol.common_transfer(icdev, hex_key, slen[0],buffer, rlen);
	
	if (status == 0) {
		// outlenfer[0] counts the whole reply; unlike fw_apdu_desfire, no header is stripped.
		outlenfer[0] = (byte)rlen[0] ;
		for (i = 0; i < outlenfer[0] ; i ++){
			outbuffer[i] = (byte)buffer[i] ;
		}		
		// PCB used by the next APDU exchange
		GL_PCB = 0x02;
	}
	return status;

}

public short fw_apdu_desfire(int icdev,  byte inlenfer,  byte[] inbuffer,  byte[] outlenfer, byte[] outbuffer)
{
	char[] sendbuf		= new char[128];
	// KeyStr holds the four header chars followed by the data, hence inlenfer + 4 plus spare room.
	char[] KeyStr		= new char[inlenfer + 4 + 2];
	char[] hex_key		= new char[inlenfer + 8 + 2]; 
	char[] recvbuffer	= new char[1024];
	int[] rlen = new int[2];
	int[] slen = new int[2];
	// longest block sent in one exchange
	int PASS_MAX_LEN = 58;
	short status;
	char i;

	byte vka[]=new byte[1];
	vka[0]=1;
	byte[] recvbuffernum = new byte[128];
	if (mCurPortType == 0x01)
	{
		return umf_javacall.fw_apdu_desfire(icdev, inlenfer, inbuffer, outlenfer, outbuffer);
	}

	if (inlenfer <= PASS_MAX_LEN) {

		KeyStr[0] = (char)0x07 ;
		KeyStr[1] = (char) (inlenfer + 2) ;
		KeyStr[2] = (char) 0x00 ;
		KeyStr[3] = GL_PCB ;

		for (i = 0; i < inlenfer; i ++)
		{
			KeyStr[4 + i] = (char) inbuffer[i];
		}


		mProtocol.genSendBuf((char) 0x00, sendbuf, 3 + inlenfer, (char) 0xa6, KeyStr, 4 + inlenfer, hex_key, slen);
		status = (short) mProtocol.common_transfer(icdev, hex_key, slen[0], recvbuffer, rlen);
		if (status == 0) {
			if (rlen[0] < 3) {
				return -6;
			}
			// The first three response chars are a header and data starts at offset 3, so rlen 10
			// yields 7 output bytes.
			outlenfer[0] = (byte)(rlen[0] - 3);
			for (i = 0; i < (short) outlenfer[0]; i ++)
			{
				outbuffer[ i] = (byte)recvbuffer[3 + i] ;
			}
		}
		// toggle the block number bit for the next exchange
		if ((GL_PCB & 0x01) != 0) {
			GL_PCB = (char) (GL_PCB & ~0x01);
		}
		else {
			GL_PCB = (char) (GL_PCB | 0x01);
		}


		// the card asks for more data to be fetched
		if (0x00f2 == recvbuffer[2] && 0x0001 == (recvbuffer[3])) {
			bRedo = 0x01;
			GL_PCB = 0x00f2;
		}
		else {

			// Clearing 0xe0 leaves the chaining bit 0x10 and the block bit 0x01 alone. A chained
			// block therefore keeps 0x10 until the last block clears it.
			GL_PCB &= ~0xe0;
			if (0x01 == bRedo) {
				GL_PCB = 0x0002;		
			}
			bRedo = 0x00;
		}
	} 
	// data too long for one exchange: send it in chained blocks
	else { 
		
		// For example, 120 bytes give 120 / 58 = 2 with remainder 4, so three blocks of 58, 58 and
		// 4 are sent. inlenfer is a byte, so this branch covers lengths 59 to 127.
		int timesusb = inlenfer / (PASS_MAX_LEN);
		if (inlenfer % PASS_MAX_LEN != 0)
			timesusb += 1;

		for ( i = 0; i < timesusb; i ++) {

			if (i != timesusb - 1) {

				// chaining bit set on every block but the last
				GL_PCB |= 0x10;		
				// recvbuffernum has 128 chars, enough for one 58-byte block.
				for (short j = 0; j < PASS_MAX_LEN; j ++) {
					recvbuffernum[j] = inbuffer[ i * PASS_MAX_LEN + j];
				}

				status = fw_apdu_desfire(icdev, (byte)(PASS_MAX_LEN), recvbuffernum, outlenfer, outbuffer);

			} else {

				GL_PCB &= ~0x10;	
				for (short j = 0; j < inlenfer - PASS_MAX_LEN * i; j ++) {
					recvbuffernum[j]=inbuffer[ i * PASS_MAX_LEN + j];
				}
				status = fw_apdu_desfire(icdev, (byte) (inlenfer - PASS_MAX_LEN * i), recvbuffernum, outlenfer, outbuffer);
			}
			if (status != 0) 
				return status;
		}
	}
	// keep fetching while the card reports more data
	while (1 == bRedo) {
		if (0x00f2 == GL_PCB) {
			status = fw_apdu_desfire(icdev, (byte) 0x01, vka, outlenfer, outbuffer);
		} else {
			status = fw_apdu_desfire(icdev, (byte) 0x00, null, outlenfer, outbuffer);
		}
		if (status != 0)
			return status;
	}
	return 0;
}


}
