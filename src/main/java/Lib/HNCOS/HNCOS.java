/*
 * Builds command buffers for a contact CPU card's file system and sends them to the card. The
 * commands cover creating and ending the MF and DFs, creating EFs, selecting files, writing and
 * updating keys, PIN verify, external authentication, random challenges, GET DATA, and reading or
 * updating binary files. Every method follows the same pattern. Hex-string inputs are turned into
 * byte chars by publib._a_hex, the CLA INS P1 P2 Lc header is filled, the data is appended, and
 * CPUAPDU_FUNC sends it. The char at recv_len-2 must then be 0x90 or 0x61. Only FWCosDeleteMF
 * reads the shared fields: IscreatendMF, which FWCosCreateEndMF sets, and cardstatus. In secure
 * mode, key and binary writes call FWCosGetChallenge between encrypting the data and computing the
 * 4-byte MAC.
 */
package Lib.HNCOS;

import FWPubLib.pl_javacall;

import Lib.LCReader.C1.function_C1;

/**
 * Each instance is bound to one device type and one contact-function object, both fixed by the
 * constructor.
 */
public class HNCOS {
/**
 * 命令执行成功
 * **/
public final static int CMD_OK=0x0000;
/**
 * CPUAPDU 错误
 * **/
public final static int ERR_APDU=0xffff;
/**
 * 参数错误
 * **/
public final static int ERR_PARA=0x000F;
/**
 * KEY 最大重试次数
 * **/
public final static int KEY_ERROR_COUNT=0x00ff;
/**
 * KEY 算法
 * **/
public final static char KEY_ALGORITHM=0x00;
/**
 * KEY ID
 * **/
public final static char KEY_ID=0x01;
/**
 * KEY 更新权限
 * **/
public final static char KEY_UPDATE_PERMISSION_ADMIN=0x2f;//ADMIN--0x2f
public final static char KEY_UPDATE_PERMISSION_PIN=0x1f;	  //用户/ADMIN--0x1f/0x2f
/**
 * KEY 使用权限
 * **/
public final static char KEY_USEPERMISION=0x0f;			  //公开--0x0f
/**
 * KEY 后续状态
 * **/
public final static char KEY_SUCCEEDING_STATE_PIN=0x01;
public final static char KEY_SUCCEEDING_STATE_ADMIN=0x02;
/**
 * KEY 版本
 * **/
public final static char KEY_VERSION=0x01;
/**
 * MF 删除条件
 * **/
public final static char MF_DELCONDITION=0x02;
/**
 * Besides the MF access byte, this value is also the DF access byte and the EF fallback when
 * key_read or key_up is outside 0..2.
 */
public final static char MF_PERMISSION=0x0f;
public final static char DF_PERMISSION=0x0f;
public final static char KEYEF_ADD_PERMISSION_ADMIN=0x2f;//文件增加--ADMIN修改--0x2f
public final static char KEYEF_ADD_PERMISSION_USER=0x1f;	  //文件增加--用户/ADMIN修改--0x1f/0x2f
public final static char KEYEF_ADD_PERMISSION_ALL=0x0f; 	  //文件增加---公开--0X0F
public final static char EF_UPDATE_PERMISSION_ADMIN=0x2f;
public final static char EF_UPDATE_PERMISSION_USER=0x1f;
public final static char EF_UPDATE_PERMISSION_ALL=0x0f;
public final static char EF_READ_PERMISSION_ADMIN=0x2f;//文件修改--ADMIN读--0x2f
public final static char EF_READ_PERMISSION_USER=0x1f; //文件修改--用户/ADMIN读--0x1f/0x2f
public final static char EF_READ_PERMISSION_ALL=0x0f; //文件修改--公开读--0x0f
//设备类型
public final static int DEVTYPE_S3=0x02;
public final static int DEVTYPE_S8=0x01;
/**
 * Becomes true only after FWCosCreateEndMF succeeds, and is never reset here; while true,
 * FWCosDeleteMF runs its GET DATA probe first.
 */
boolean IscreatendMF=false;
/**
 * No method in this class assigns this field, so it stays 0x00 and its test in FWCosDeleteMF stays
 * false unless it is set elsewhere.
 */
char cardstatus=0x00;
int gl_curDevType=0;
/**
 * The instance is used for _a_hex hex-to-byte conversion; encryption, MAC and _hex_a are called
 * statically on pl_javacall.
 */
private pl_javacall publib=new pl_javacall();
private function_C1 call_contactFuncs=null;	//接触CPU卡命令函数
/**
 * contactFuncs is stored without a null check and is first dereferenced when an S3 device sends
 * its first command.
 */
public HNCOS(int curDevType,function_C1 contactFuncs) {
	gl_curDevType=curDevType;
	call_contactFuncs=contactFuncs;
}
//发送APDU
public int CPUAPDU_FUNC(int icdev,int send_len,char[] send_buf,int[] recv_len_p,char[] recv_buf) 
{
	if(gl_curDevType==DEVTYPE_S3) {
		return call_contactFuncs.IC_CpuApdu(icdev, send_len, send_buf, recv_len_p, recv_buf);
	}
	else
	{
		return ERR_PARA;
	}
}


/**
 * Sends 80 E0 00 03 with Lc 02 and file 3F00. The probe and the transport codes 0xCF/0xF2 give
 * this method its own result mapping, unlike the other methods.
 */
public int FWCosDeleteMF(int icdev)
{
	char send[] = new char[7];
	char recv[] = new char[128];
	int recv_len[] = new int[1];
	int ret=0;
	send[0] = 0x80;
	send[1] = (char)0xE0;
	send[2] = 0x00;
	send[3] = 0x03;
	send[4] = 0x02;
	send[5] = 0x3F; 
	send[6] = 0x00; 
	// For example, cardstatus 0x65 gives 0x65&0xf0 = 0x60 and triggers the GET DATA probe, just as
	// IscreatendMF does.
	if(((cardstatus&0xf0) == 0x60)||IscreatendMF==true)
	{
		char send1[] = new char[5];
		char recv1[] = new char[128];
		int recv_len1[]=new int[1];
		send1[0] = (char)0x80;
		send1[1] = (char)0xCA;
		send1[2] = 0x00;
		send1[3] = 0x03;
		// P2 03 with Le 01 is the same query FWCosGetData issues for type "03".
		send1[4] = 0x01;

		ret=CPUAPDU_FUNC(icdev,send1.length,send1,recv_len1,recv1);
		if(ret!=0)
		{
			return ret;
		}
		// If the first returned char is below 2, for example 0x01, the delete is skipped and
		// 0x6982 is returned.
		if(recv1[0]<0x02)//遍历不到MF退出
		{
			return 0x6982;
		}	
	}
	ret=CPUAPDU_FUNC(icdev,send.length,send,recv_len,recv);
	if(ret!=0)
	{
		// The transport codes 0xCF and 0xF2 count as success here, while any other nonzero code
		// maps to ERR_APDU.
		if(0xCF == ret)
		{
			return CMD_OK;
		}
		else if(0xF2 == ret)
		{
			return CMD_OK;
		}
		else
			return ERR_APDU;
	}
	else{
		// With a two-char reply such as 6A 82, recv_len-2 is 0, so 0x6A is tested and
		// (0x6A<<8)+0x82 = 0x6A82 is returned; at least two response chars are expected.
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return((int)recv[0]<<8)+recv[1];
		}
		else
		{
			return CMD_OK;
		}
	}	
	}

/*********************************************************
*函数名       :FWCosCreateEndMF
*函数功能 	:创建MF结束
*返回参数 	:0x0000----------成功 
			0xffff----------失败	
*********************************************************/
public int FWCosCreateEndMF(int icdev)
{
	char send[] = new char[7];
	char recv[] = new char[128];
	int recv_len[] = new int[1];
	int ret=0;
	send[0] = 0x80;
	send[1] = (char)0xE0;
	send[2] = 0x00;
	send[3] = 0x01;
	send[4] = 0x02;	
	send[5] = 0x3F;/*file_id*/
	send[6] = 0x00;
	ret=CPUAPDU_FUNC(icdev,send.length,send,recv_len,recv);
	if(ret!=0)
	{
		return ERR_APDU;
	}
	else
	{
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return (int)((recv[0]<<8)+recv[1]);
		}
		else
		{
			IscreatendMF=true;
			return CMD_OK;
		}	
	}
}

public int FWCosCreateEndDF(int icdev, char[] cos_fid)
{
	char send[] = new char[128];
	char hex_buf1[] = new char[128];
	char recv[] = new char[128];
	int recv_len[] = new int[1];
	int ret=0;
	send[0] = 0x80;
	send[1] = (char)0xE0;
	send[2] = 0x01;
	send[3] = 0x01;
	send[4] = 0x02;	
	// cos_fid holds four hex chars, which become the two file-ID bytes sent after Lc 02.
	publib._a_hex(hex_buf1, cos_fid, 2);
	for(int i=0;i<2;i++)
	{
		send[5+i] = hex_buf1[i];
	}
	// The length is fixed at 7: a five-char header plus the two-byte file ID.
	ret=CPUAPDU_FUNC(icdev,7,send,recv_len,recv);
	if(ret!=0)
	{
		return ERR_APDU;
	}
	else
	{
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return (int)((recv[0]<<8)+recv[1]);
		}
		else
		{
			return CMD_OK;
		}	
	}
}
//创建 MF 目录 入口参数 cos_name--MF 名称 16 进制 len_hex--名称 16 进制长度 出口参数 0x0000 ----------成功 0xffff ----------失败
public int FWCosCreateMF(int icdev,char[] cos_name, int len_hex)
{
   char send[] = new char[256];
   char recv[] = new char[256];
	int n = 0;
	int m = 0;
	n = len_hex / 2;
	// Total length is 15 header-and-field chars plus the name; for example, len_hex 10 gives n 5,
	// Lc 0x0F and m 20.
	m = n + 15;
	int ret=0;
	int recv_len[] = new int[1];
	char temp_buf[] = new char[256];
	publib._a_hex(temp_buf, cos_name, n);
	send[0] = 0x80;
	send[1] = (char)0xE0;
	send[2] = 0x00;
	send[3] = 0x00;
	// The data holds 8 size bytes, an access byte and a lock ID byte (10 chars) before the name.
	send[4] = (char) (0x0A + n );
	// All eight size bytes are 0xFF.
	for(int i=0;i<8;i++)
	{
		send[5+i] = (char)0xFF ;  /*total size*/
	}
	send[13] = MF_PERMISSION;/*access condition*/
	send[14] = 0x01; /*lock ID*/	
	for(int i=0;i<n;i++)
		send[15+i] = temp_buf[i];
	ret=CPUAPDU_FUNC(icdev,(char)m,send,recv_len,recv);
	if(ret!=0)
	{
		return ERR_APDU;
	}
	else
	{
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return (int)((recv[0]<<8)+recv[1]);
		}
		else
		{
			return CMD_OK;
		}	
	}
}
/**
 * The data is the 2-byte FID, an access byte, lock ID 0 and the name, so Lc = 4+n; for example,
 * len_hex 8 gives n 4, Lc 8 and m 13.
 */
public int FWCosCreateDF(int icdev, char[] cos_fid, char[] cos_name, int len_hex)
{
   char send[] = new char[256];
   char recv[] = new char[256];
	int n=0;
	int m=0;
	n = len_hex / 2;
	m = n + 9;
	int ret=0;
	int recv_len[] = new int[1];
	char hex_buf1[] = new char[256];
	char temp_buf[] = new char[256];
	publib._a_hex(hex_buf1, cos_fid, 2);
	publib._a_hex(temp_buf, cos_name, n);

	send[0] = 0x80;
	send[1] = (char)0xE0;
	send[2] = 0x01;
	send[3] = 0x00;
	send[4] = (char)(0x04+n);
	send[5] = hex_buf1[0];
	send[6] = hex_buf1[1];
	send[7] = (char)MF_PERMISSION;/*access condition*/
	send[8] = 0x00; /*lock ID*/	
	for(int i=0;i<n;i++)
		send[9+i] = temp_buf[i];	
	ret=CPUAPDU_FUNC(icdev,(char)m,send,recv_len,recv);
	if(ret!=0)
	{
		return ERR_APDU;
	}
	else
	{
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return (int)((recv[0]<<8)+recv[1]);
		}
		else
		{
			return CMD_OK;
		}	
	}
}

/**
 * Always sends 12 chars with Lc 7: FID(2), type(1), two access bytes and size(2). The low nibble
 * of the type chooses how the access bytes are filled.
 */
public int FWCosCreateEF(int icdev, char[] cos_fid, char[] cos_type, char[] cos_len_hex,int key_read,int key_up)
{
   char send[] = new char[256];
   char recv[] = new char[256];
	int ret=0;
	int recv_len[] = new int[1];
	char hex_buf1[] = new char[256];
	char hex_buf2[] = new char[256];
	char hex_buf3[] = new char[256];
	// cos_fid and cos_len_hex each need four hex chars; cos_type needs two.
	publib._a_hex(hex_buf1, cos_fid, 2);
	publib._a_hex(hex_buf2, cos_type, 1);
	publib._a_hex(hex_buf3, cos_len_hex, 2);
	send[0] = 0x80;
	send[1] = (char)0xE0;
	send[2] = 0x02;
	send[3] = 0x00;
	send[4] = 0x07; 
	send[5] = hex_buf1[0]; 
	send[6] = hex_buf1[1]; 
	send[7] = hex_buf2[0]; 
	send[8] = (char)MF_PERMISSION; 
	send[9] = (char)MF_PERMISSION;
	send[10] = hex_buf3[0];
	send[11] = hex_buf3[1];
	// For a type whose low nibble is 5, for example "15", only the update right is set from key_up
	// and the second byte is 0; for example, key_up 2 gives 0x2f.
	if((send[7]&0x0f)==(char)0x05)
	{
		switch(key_up)
		{
		case 0 :    send[8] = (char)MF_PERMISSION; break;//公开--0x0f
		case 1 :    send[8] = (char)EF_UPDATE_PERMISSION_USER; break;//用户/ADMIN--0x1f
		case 2 :    send[8] = (char)EF_UPDATE_PERMISSION_ADMIN; break;//ADMIN--0x2f
		default:    send[8] = (char)MF_PERMISSION; break;//公开--0x0f
		}
		send[9] = 0x00;
	}
	else
	{	
		// For other types the first access byte comes from key_read and the second from key_up;
		// 0/1/2 map to 0x0f/0x1f/0x2f.
		switch(key_read)
		{
		case 0 :    send[8] = (char)EF_READ_PERMISSION_ALL; break;//公开--0x0f
		case 1 :    send[8] = (char)EF_READ_PERMISSION_USER; break;//用户/ADMIN--0x1f
		case 2 :    send[8] = (char)EF_READ_PERMISSION_ADMIN; break;//ADMIN--0x2f
		default:    send[8] = (char)MF_PERMISSION; break;//公开--0x0f
		}
		switch(key_up)
		{
		case 0 :    send[9] = (char)EF_UPDATE_PERMISSION_ALL; break;//公开--0x0f
		case 1 :    send[9] = (char)EF_UPDATE_PERMISSION_USER; break;//用户/ADMIN--0x1f
		case 2 :    send[9] = (char)EF_UPDATE_PERMISSION_ADMIN; break;//ADMIN--0x2f
		default:    send[9] = (char)MF_PERMISSION; break;//公开--0x0f
		}
	}
	// Low nibble 6 or 7 overrides whatever the switches chose, zeroing both access bytes and both
	// size bytes.
	if((send[7]&0x0f)==(char)0x06 ||(send[7]&0x0f)==(char)0x07)
	{
		send[8] = 0x00;
		send[9] = 0x00;
		send[10] = 0x00;
		send[11] = 0x00;
	}
	ret=CPUAPDU_FUNC(icdev,(char)0x0c,send,recv_len,recv);
	if(ret!=0)
	{
		return ERR_APDU;
	}
	else
	{
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return (int)((recv[0]<<8)+recv[1]);
		}
		else
		{
			return CMD_OK;
		}	
	}
}

/**
 * p1 (two hex chars) becomes P1, P2 is 0, and cos_fid (four hex chars) follows Lc 02.
 */
public int FWCosSelectFile(int icdev, char[] p1, char[] cos_fid)
{
   char send[] = new char[256];
   char recv[] = new char[256];
	int ret=0;
	int recv_len[] = new int[1];
	char hex_buf1[] = new char[256];
	char hex_buf2[] = new char[256];
	publib._a_hex(hex_buf1, p1, 1);
	publib._a_hex(hex_buf2, cos_fid, 2);
	send[0] = (char)0x00;
	send[1] = (char)0xA4;
	send[2] = hex_buf1[0];
	send[3] = 0x00; 
	send[4] = 0x02;
	send[5] = hex_buf2[0]; 
	send[6] = hex_buf2[1]; 
	ret=CPUAPDU_FUNC(icdev,(char)7,send,recv_len,recv);
	if(ret!=0)
	{
		return ERR_APDU;
	}
	else
	{
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return (int)((recv[0]<<8)+recv[1]);
		}
		else
		{
			return CMD_OK;
		}	
	}
}

/**
 * The plain command is 80 D4 00 00 with Lc = 8+n: eight key-attribute chars followed by n key
 * bytes. For example, len_hex 32 gives n 16, Lc 0x18 and m 29.
 */
public int FWCosWriteKEY(int icdev, char[] key_id, char[] key_dat, int len_hex, int safe_mode,char[] dec_key)
{
	char send[] = new char[256];
	char recv[] = new char[256];
	int n = 0;
	int m = 0;
	n = len_hex / 2;
	m = n + 13;
	int ret=0;
	int recv_len[] = new int[1];
	char hex_buf1[] = new char[5];
	char hex_buf3[] = new char[50];
	
	publib._a_hex(hex_buf1,key_id,1);
	publib._a_hex(hex_buf3,key_dat, n);
	send[0] = (char)0x80;
	send[1] = (char)0xD4;
	send[2] = 0x00;
	send[3] = 0x00;
	send[4] = (char) (0x08 + n );
	send[5] = 0x01;
	send[6] = (char)KEY_VERSION; /*KEY Version*/
	send[7] = KEY_ALGORITHM; /*KEY Algorithm*/
	send[8] = hex_buf1[0];   		/*KEY ID*/
	send[9] = (char)KEY_USEPERMISION;     /*KEY USEPerm*/
	send[10] = 0x00;     /*NEED KEY index*/
	send[11] = 0x00;     /*NEED Permission*/
	send[12] = (char)KEY_ERROR_COUNT; /*KEY Error*/
	// A key ID whose low nibble is 8, for example "28", requires key index 2 with permission 0x2F;
	// low nibble b requires index 1 with 0x1f.
	if((send[8]&0x0f)==(char)0x08)
	{
		send[10] = 0x02;
		send[11] = (char)0x2F;
	}
	if((send[8]&0x0f)==(char)0x0b)
	{
		send[10] = 0x01;
		send[11] = (char)0x1f;
	}
	for(int i=0;i<n;i++)
	{
		send[13+i] = hex_buf3[i];
	}
	//安全模式: 密钥数据加密后加 MAC 发送
	if(safe_mode==1)
	{
		char mid_cmm[] = new char[256];
		char enc_dat[] = new char[256];
		char hex_buf4[] = new char[50];
		char challenge[] = new char[9];
		int challenge_len[] = new int[1];
		char mac[] = new char[9];

		// Setting CLA 0x84 marks the secured form; the MAC computed below covers this header too.
		send[0]=(char)0x84;
		// Lc plus the 8+n attribute and key chars, n+9 chars in all, are 3DES-ECB encrypted with
		// the 16-byte key from 32 hex chars of dec_key.
		mid_cmm[0]=(char)(0x08+n);
		for(int l=0;l<n+8;l++)
		{
			mid_cmm[l+1] = send[5+l];		
		}
		publib._a_hex(hex_buf4,dec_key, 16);//密钥
		pl_javacall.ic_encrypt_3DES_ECB(hex_buf4,mid_cmm,(short)(n+9),enc_dat);
		// A 4-byte challenge is fetched after encryption because only the MAC step uses it; if the
		// fetch fails, its code is returned unmapped and nothing is sent.
		ret=this.FWCosGetChallenge(icdev,(char)0x04, challenge, challenge_len);
		if(ret!=0)
			return ret;
		int len2=pl_javacall.GetCipherReLen(n+9);
		// Lc becomes the cipher length plus 4 MAC bytes, and the sent length is 5 header chars +
		// len2 + 4.
		send[4]=(char)(0x04+len2);
		for(int j=0;j<len2;j++)
			send[5+j]=enc_dat[j];
		//MAC算法
		pl_javacall.ic_encrypt_3DES_ECB_MAC(hex_buf4,send,(short)(len2+5),mac,challenge);
		for(int j=0;j<4;j++)
			send[5+len2+j]=mac[j];
		m=len2+9;
	}
	ret=CPUAPDU_FUNC( icdev,(char) m,send,recv_len,recv);
	if(ret!=0)
	{
		return ERR_APDU;
	}
	else
	{
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return (int)((recv[0]<<8)+recv[1]);
		}
		else
		{
			return CMD_OK;
		}	
	}
}

/**
 * Identical to FWCosWriteKEY except that P1 is 01.
 */
public int FWCosUpdateKEY(int icdev,char[] key_id, char[] key_dat, int len_hex, int safe_mode,char[] dec_key)
{
	char send[] = new char[256];
	char recv[] = new char[256];
	int n = 0;
	int m = 0;
	n = len_hex / 2;
	m = n + 13;
	int ret=0;
	int recv_len[] = new int[1];
	char hex_buf1[] = new char[5];
	char hex_buf3[] = new char[50];
	
	publib._a_hex(hex_buf1,key_id,1);
	publib._a_hex(hex_buf3,key_dat, n);
	send[0] = (char)0x80;
	send[1] = (char)0xD4;
	send[2] = 0x01;
	send[3] = 0x00;
	send[4] = (char) (0x08 + n );
	send[5] = 0x01;
	send[6] = (char)KEY_VERSION; /*KEY Version*/
	send[7] = KEY_ALGORITHM; /*KEY Algorithm*/
	send[8] = hex_buf1[0];   		/*KEY ID*/
	send[9] = (char)KEY_USEPERMISION;     /*KEY USEPerm*/
	send[10] = 0x00;     /*NEED KEY index*/
	send[11] = 0x00;     /*NEED Permission*/
	send[12] = (char)KEY_ERROR_COUNT; /*KEY Error*/
	if((send[8]&0x0f)==(char)0x08)
	{
		send[10] = 0x02;
		send[11] = (char)0x2F;
	}
	if((send[8]&0x0f)==(char)0x0b)
	{
		send[10] = 0x01;
		send[11] = (char)0x1f;
	}
	for(int i=0;i<n;i++)
	{
		send[13+i] = hex_buf3[i];
	}
	//安全模式: 密钥数据加密后加 MAC 发送
	if(safe_mode==1)
	{
		char mid_cmm[] = new char[256];
		char enc_dat[] = new char[256];
		char hex_buf4[] = new char[50];
		char challenge[] = new char[9];
		int challenge_len[] = new int[1];
		char mac[] = new char[9];

		send[0]=(char)0x84;
		// In secure mode, P1 takes the key ID byte and P2 becomes 01 before the MAC is computed
		// over the header. This does not change the encrypted block, which is copied from send[5]
		// onward.
		send[2]=send[8];
		send[3]=0x01;
		mid_cmm[0]=(char)(0x08+n);
		for(int l=0;l<n+8;l++)
		{
			mid_cmm[l+1] = send[5+l];		
		}
		publib._a_hex(hex_buf4,dec_key, 16);
		pl_javacall.ic_encrypt_3DES_ECB(hex_buf4,mid_cmm,(short)(n+9),enc_dat);
		ret=this.FWCosGetChallenge(icdev,(char)0x04, challenge, challenge_len);
		if(ret!=0)
			return ret;
		int len2=pl_javacall.GetCipherReLen(n+9);
		send[4]=(char)(0x04+len2);
		for(int j=0;j<len2;j++)
			send[5+j]=enc_dat[j];
		//MAC算法
		pl_javacall.ic_encrypt_3DES_ECB_MAC(hex_buf4,send,(short)(len2+5),mac,challenge);
		for(int j=0;j<4;j++)
			send[5+len2+j]=mac[j];
		m=len2+9;
	}
	ret=CPUAPDU_FUNC( icdev,(char) m,send,recv_len,recv);
	if(ret!=0)
	{
		return ERR_APDU;
	}
	else
	{
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return (int)((recv[0]<<8)+recv[1]);
		}
		else
		{
			return CMD_OK;
		}	
	}
}
//获取随机数;入口参数 len_hex--需要产生的随机数长度
//出口参数 challenge_dat--产生的随机数  len--challenge_dat 的长度
//返回参数 0x0000----------成功0xffff ----------失败
public int FWCosGetChallenge(int icdev,char len_hex, char[] challenge_dat, int[] len)
{
   char send[] = new char[256];
   char recv[] = new char[256];
	int ret=0;
	int recv_len[] = new int[1];
	send[0] = 0x00;
	send[1] = (char)0x84;
	send[2] = 0x00;
	send[3] = 0x00;
	send[4] = len_hex;
	ret=CPUAPDU_FUNC(icdev,(char)0x05,send,recv_len,recv);
	if(ret!=0)
	{
		return ERR_APDU;
	}
	else
	{
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return (int)((recv[0]<<8)+recv[1]);
		}
		else
		{
			// Copies recv_len-2 chars; callers pass 9-char buffers and request 4 or 8.
			len[0]=recv_len[0]-2;
			for(int i=0;i<len[0];i++)
				challenge_dat[i]=recv[i];
			return CMD_OK;
		}
	}
}

/**
 * key holds len_hex hex chars; n 8 selects single DES and n 16 selects 3DES ECB to encrypt the
 * challenge.
 */
public int FWCosExternalAuthentication(int icdev, char[] key, int len_hex)
{
   	char send[] = new char[256];
   	char recv[] = new char[256];
	int ret=0;
	int recv_len[] = new int[1];
	char challeng[] = new char[9];
	int challeng_len[] = new int[1];
	char tmp_buf[] = new char[9];
	char hex_buf2[] = new char[50];
	int n = 0;
	n = len_hex / 2;
	publib._a_hex(hex_buf2,key, n);
	send[0] = 0x00;
	send[1] = (char)0x82;
	send[2] = 0x00;
	send[3] = 0x00;
	send[4] = 0x08;//数据长度赋值
	// send[4] serves both as Le for the 8-byte challenge and as Lc for the 8-byte cryptogram.
	ret=this.FWCosGetChallenge(icdev,send[4], challeng, challeng_len);
	if(ret!=0)
		return ret;
	if(n==8)
		pl_javacall.ic_encrypt(hex_buf2,challeng,(short)8,tmp_buf);
	if(n==16)
		pl_javacall.ic_encrypt_3DES_ECB(hex_buf2,challeng,(short)8,tmp_buf);
	for(int i=0;i<8;i++)
		send[5+i]=tmp_buf[i];
	// Sends 13 chars: the header plus 8 encrypted bytes.
	ret=this.CPUAPDU_FUNC(icdev,(char)13,send,recv_len, recv);
	if(ret!=0)
	{
		return ERR_APDU;
	}
	else
	{
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return (int)((recv[0]<<8)+recv[1]);
		}
		else
		{
			return CMD_OK;
		}
	}
}
/**
 * The PIN hex text becomes n bytes, with m = n+5; for example, "123456" gives n 3, Lc 3 and m 8.
 */
public int FWCosVerify(int icdev, char[] pin_dat, int len_hex)
{
   	char send[] = new char[256];
   	char recv[] = new char[256];
	int ret=0;
	int recv_len[] = new int[1];
	int n = 0;
	int m = 0;
	n = len_hex / 2;
	m = n + 5;
	char hex_buf2[] = new char[50];
	
	publib._a_hex(hex_buf2,pin_dat, n);
	send[0] = 0x00;
	send[1] = 0x20;
	send[2] = 0x00; /*P1恒等于00*/
	send[3] = 0x00; /*P2恒等于00*/
	send[4] = (char)n;/*D长度*/
	for(int i=0;i<n;i++)
		send[5+i]=hex_buf2[i];
	ret=CPUAPDU_FUNC(icdev,(char)m,send,recv_len,recv);
	if(ret!=0)
	{
		return ERR_APDU;
	}
	else
	{
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return (int)((recv[0]<<8)+recv[1]);
		}
		else
		{
			return CMD_OK;
		}
	}
}
//读取卡片内容使用 FWCosGetData 指令 入口参数 type_hex--数据类型 出口参数 result--查询结果 返回参数 0x0000 ----------成功 0xffff  ----------失败
public int FWCosGetData(int icdev, char[] type_hex, char[] result)
{
   	char send[] = new char[256];
   	char recv[] = new char[256];
	int ret=0;
	int recv_len[] = new int[1];
	char at_buf2[] = new char[5];
	publib._a_hex(at_buf2,type_hex, 1);
	
	send[0] = 0x80;
	send[1] = (char)0xCA;
	send[2] = 0x00;
	send[3] = at_buf2[0];
	// Types 0, 3 and 4 expect 1 byte, type 1 expects 8 and type 2 expects 2; other types leave Le
	// at its array default of 0.
	switch(at_buf2[0])
	{
	case 0x00:
		send[4] = 0x01;
		break;
	case 0x01:
		send[4] = 0x08;
		break;
	case 0x02:
		send[4] = 0x02;
		break;
	case 0x03:
	case 0x04:
		send[4] = 0x01;
		break;
	default:
	break;
	}
	ret=CPUAPDU_FUNC(icdev,(char)0x05,send,recv_len,recv);
	if(ret!=0)
	{
		return ERR_APDU;
	}
	else
	{
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return (int)((recv[0]<<8)+recv[1]);
		}
		else
		{
			// result receives 2*(recv_len-2) hex chars, two per response byte.
			pl_javacall._hex_a(result,recv,2*(recv_len[0]-2));
			return CMD_OK;
		}
	}
	
}
//更新二进制文件指令 入口参数 len_hex--数据的 16 进制字符串长度  safe_mode--数据加密安全模式 0--数据只发明文 1--数据发送加密密文
//key--更新文件密钥只在 safe_mode==1 的情况下使用，否则没有意义 出口参数 0x0000 ----------成功 0xffff ----------失败
public int FWCosUpdateBinary(int icdev, char[] sfi,char[] byte_offset, char[] dat,int len_hex, int safe_mode, char[] key)
{
	char send[] = new char[1024];
	char recv[] = new char[1024];
	int ret=-1;
	int recv_len[] = new int[1];
	char temp_buf[] = new char[5];
	char temp_buf2[] = new char[5];
	char temp_buf3[] = new char[1024];
	int n = 0;
	n = len_hex / 2;
	int m = 0;
	m = n + 5;
	publib._a_hex(temp_buf, sfi,1);
	publib._a_hex(temp_buf2,byte_offset, 1);
	publib._a_hex(temp_buf3,dat, n);
	send[0] = 0x00;
	send[1] = (char)0xd6;
	send[2] = (char)(0x80+temp_buf[0]);/*SFI*/
	send[3] = (char)(temp_buf2[0]); /*offset*/
	send[4] = (char)(n);/*数据长度*/
	for(int i=0;i<n;i++)
	{
		send[5+i]= temp_buf3[i];
	}
	// safe_mode 0 sends at once; a value other than 0 or 1 sends nothing and leaves ret at -1, so
	// ERR_APDU is returned.
	if(safe_mode==0)
	{
		ret=this.CPUAPDU_FUNC(icdev, (char)m,send,recv_len,recv);
	}
	switch (safe_mode)
	{
	case 0 :
		break;
	case 1 :
//----------------------修改文件-------------------------------------------
		char mid_cmm[] = new char[1024];
		char enc_dat[] = new char[1024];
		char hex_buf4[] = new char[50];
		char challenge[] = new char[9];
		int challenge_len[] = new int[1];
		char mac[] = new char[9];

		// The secured form uses CLA 0x04, and the n+1 chars Lc+data are encrypted.
		send[0]=(char)0x04;
		int l=n+1;
		mid_cmm[0]=(char)n;//几个字节的数据
		for(int k=1;k<l;k++)
			mid_cmm[k]=send[5+k-1];
		publib._a_hex(hex_buf4,key,16);
		pl_javacall.ic_encrypt_3DES_ECB(hex_buf4,mid_cmm,(short)(n+1),enc_dat);
		ret=this.FWCosGetChallenge( icdev,(char)0x04,challenge,challenge_len);
		if(ret!=0)
			return ret;
		// Lc is the cipher length plus 4 MAC bytes; the MAC uses the 16-byte key and the fresh
		// 4-byte challenge.
		int len2=pl_javacall.GetCipherReLen(n+1);
		send[4]=(char)(0x04+len2);
		for(int j=0;j<len2;j++)
			send[5+j]=enc_dat[j];
		//MAC算法
		pl_javacall.ic_encrypt_3DES_ECB_MAC(hex_buf4,send,(short)(len2+5),mac,challenge);
		for(int j=0;j<4;j++)
			send[5+len2+j]=mac[j];
		ret=this.CPUAPDU_FUNC( icdev,(char)(len2+9),send,recv_len,recv);
		break;
	}
	if(ret!=0)
	{
		return ERR_APDU;
	}
	else
	{
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return (int)((recv[0]<<8)+recv[1]);
		}
		else
		{
			return CMD_OK;
		}
	}
}
/**
 * The same as FWCosUpdateBinary, except that byte_offset is four hex chars filling both P1 and P2
 * and no SFI is sent.
 */
public int FWCosUpdateBinaryEx(int icdev,char[] byte_offset, char[] dat,int len_hex, int safe_mode, char[] key)
{
   	char send[] = new char[2048];
   	char recv[] = new char[2048];
   	int ret=-1;
	int recv_len[] = new int[1];
	char temp_buf2[] = new char[128];
	char temp_buf3[] = new char[2048];
	int n = 0;
	n = len_hex / 2;
	int m = 0;
	m = n + 5;
	publib._a_hex(temp_buf2,byte_offset, 2);
	publib._a_hex(temp_buf3,dat, n);
	send[0] = 0x00;
	send[1] = (char)0xd6;
	send[2] = (char)(temp_buf2[0]); /*offset*/
	send[3] = (char)(temp_buf2[1]);
	send[4] = (char)(n);/*数据长度*/
	for(int i=0;i<n;i++)
	{
		send[5+i]= temp_buf3[i];
	}
	if(safe_mode==0)
	{
		ret=this.CPUAPDU_FUNC(icdev, (char)m,send,recv_len,recv);
	}
	switch (safe_mode)
	{
	case 0 :
		break;
	case 1 :
//----------------------修改文件-------------------------------------------
		char mid_cmm[] = new char[2048];
		char enc_dat[] = new char[2048];
		char hex_buf4[] = new char[50];
		char challenge[] = new char[128];
		int challenge_len[] = new int[1];
		char mac[] = new char[128];

		send[0]=(char)0x04;
		int l=n+1;
		mid_cmm[0]=(char)n;//几个字节的数据
		for(int k=1;k<l;k++)
			mid_cmm[k]=send[5+k-1];
		publib._a_hex(hex_buf4,key,16);
		pl_javacall.ic_encrypt_3DES_ECB(hex_buf4,mid_cmm,(short)(n+1),enc_dat);
		ret=this.FWCosGetChallenge( icdev,(char)0x04,challenge,challenge_len);
		if(ret!=0)
			return ret;
		int len2=pl_javacall.GetCipherReLen(n+1);
		send[4]=(char)(0x04+len2);
		for(int j=0;j<len2;j++)
			send[5+j]=enc_dat[j];
		//MAC算法
		pl_javacall.ic_encrypt_3DES_ECB_MAC(hex_buf4,send,(short)(len2+5),mac,challenge);
		for(int j=0;j<4;j++)
			send[5+len2+j]=mac[j];
		ret=this.CPUAPDU_FUNC( icdev,(char)(len2+9),send,recv_len,recv);
		break;
	}
	if(ret!=0)
	{
		return ERR_APDU;
	}
	else
	{
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return (int)((recv[0]<<8)+recv[1]);
		}
		else
		{
			return CMD_OK;
		}
	}
}
//FWCosReadBinary  读取指定短文件标识文件的值 入口参数 sfi--短文件标识 byte_offset--起始字节的偏移量 length--读取数据长度
//出口参数 result--读取文件查询到的内容 返回参数 指令执行返回值
public int FWCosReadBinary(int icdev, char[] sfi,char[] byte_offset, char[] length, char[] result)
{
   char send[] = new char[2048];
   char recv[] = new char[2048];
	int ret=-1;
	int recv_len[] = new int[1];
	char temp_buf[] = new char[5];
	char temp_buf2[] = new char[5];
	char temp_buf3[] = new char[5];
	publib._a_hex(temp_buf, sfi,1);
	publib._a_hex(temp_buf2,byte_offset, 1);
	publib._a_hex(temp_buf3,length, 1);
	send[0] = 0x00;
	send[1] = (char)0xb0;
	send[2] = (char)(0x80+temp_buf[0]);/*SFI*/
	send[3] = (char)(temp_buf2[0]); /*offset*/
	send[4] = (char)(temp_buf3[0]);/*读取长度*/
	ret=this.CPUAPDU_FUNC(icdev, (char)0x05,send,recv_len,recv) ;
	if(ret!=0)
	{
		return ERR_APDU;
	}
	else
	{
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return (int)((recv[0]<<8)+recv[1]);
		}
		else
		{
			// Drops the last two response chars and writes two hex chars per remaining byte.
			pl_javacall._hex_a(result,recv,(recv_len[0]-2)*2);
			return CMD_OK;
		}
	}
}
/**
 * The offset is four hex chars filling P1 and P2, and no SFI is sent.
 */
public int FWCosReadBinaryEx(int icdev,char[] byte_offset, char[] length, char[] result)
{
   	char send[] = new char[2048];
   	char recv[] = new char[2048];
	int ret=-1;
	int recv_len[] = new int[1];
	char temp_buf2[] = new char[128];
	char temp_buf3[] = new char[5];
	publib._a_hex(temp_buf2,byte_offset, 2);
	publib._a_hex(temp_buf3,length, 1);
	send[0] = 0x00;
	send[1] = 0xb0;
	send[2] = temp_buf2[0];/*offset*/
	send[3] = temp_buf2[1]; /*offset*/
	send[4] = temp_buf3[0];/*读取长度*/
	ret=this.CPUAPDU_FUNC(icdev, (char)0x05,send,recv_len,recv) ;
	if(ret!=0)
	{
		return ERR_APDU;
	}
	else
	{
		if((recv[recv_len[0]-2] != (char)0x90)&&(recv[recv_len[0]-2] != (char)0x61))
		{
			return (int)((recv[0]<<8)+recv[1]);
		}
		else
		{
			pl_javacall._hex_a(result,recv,(recv_len[0]-2)*2);
			return CMD_OK;
		}
	}
}
}
