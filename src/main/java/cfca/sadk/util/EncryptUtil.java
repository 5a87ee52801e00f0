/*
 * Encrypts and decrypts byte arrays, strings, files and streams with Triple DES or SM4 in CBC mode
 * with PKCS7 padding, and with SM2 or RSA public-key encryption routed through a caller-supplied
 * Session. Symmetric keys either come as explicit IV and key arrays or are derived from a
 * password. A 64-hex-character Triple DES password is split into an 8-byte IV and a 24-byte key,
 * while an SM4 password of any form is hashed with SM3 into a 16-byte IV and a 16-byte key.
 * Message-level methods return Base64 ciphertext and their decrypt counterparts expect Base64
 * input, whereas path- and stream-based symmetric file methods write raw ciphertext. Large Triple
 * DES files are streamed chunk by chunk through bigFileBlockEncrypt, while the SM2 and SM4 file
 * methods load the whole input into memory. The class holds no state, so every method is static
 * and independent of call order.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.algorithm.sm2.SM4Engine;
import cfca.sadk.algorithm.util.RSAAndItsCloseSymAlgUtil;
import cfca.sadk.lib.crypto.Session;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import cfca.sadk.system.FileHelper;
import cfca.sadk.system.SM2OutputFormat;
import cfca.sadk.system.global.FileAndBufferConfig;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

/*
*  data encrypt and decrypt helper Class
*/
public class EncryptUtil
{
	
	/**
	 * Returns true only if every character, after lower-casing, is 0-9 or a-f, so upper-case hex
	 * also passes. A null string yields false. An empty string yields true, so it has to be
	 * rejected by a separate length check, which every caller does by testing for length 64.
	 */
	private static boolean isHex(String str)
	{
		if (str == null) return false;
		String lowStr = str.toLowerCase();
		int len = lowStr.length();
		for (int i = 0; i < len; i++) {
			if ((lowStr.charAt(i) < '0' || 
				lowStr.charAt(i) > '9') && 
				(lowStr.charAt(i) < 'a' || 
				lowStr.charAt(i) > 'f'))
				return false;
		}
		return true;
	}
	
	/**
	 * Converts a hex string into bytes, two characters per byte, with the first character as the
	 * high nibble; for example "1f" becomes 0x1F. No validation happens here, so callers run isHex
	 * first. Every caller in this class passes exactly 64 characters, which gives 32 bytes.
	 */
	private static byte[] HexToByte(String str) throws UnsupportedEncodingException 
	{
		byte[] lowerData = str.toLowerCase().getBytes("UTF-8");
		int len = lowerData.length;
		byte[] workData = null;
		byte[] resultData = null;
		// Pads an odd-length input with one leading byte so the length becomes even. Every caller
		// in this class passes 64 characters and so never reaches this branch.
		if (len % 2 == 1) {
			len++;
			workData = new byte[len];
			workData[0] = 0;
			System.arraycopy(lowerData, 0, workData, 1, len - 1);
		}
		else {
			workData = new byte[len];
			workData = lowerData.clone();
		}

		int resultDataLen = len / 2;
		resultData = new byte[resultDataLen];
		// Each pass turns the two ASCII characters at i and i+1 into nibble values in place.
		// Digits subtract '0', and letters subtract 87, so 'a' (97) becomes 10 and 'f' (102)
		// becomes 15.
		for (int i = 0; i < len; i = i + 2) {
			if (workData[i] >= '0' && workData[i] <= '9') {
				workData[i] -= '0';
			}
			else {
				workData[i] -= 87;
			}
			if (workData[i + 1] >= '0' && workData[i + 1] <= '9') {
				workData[i + 1] -= '0';
			}
			else {
				workData[i + 1] -= 87;
			}

			// Example: the pair '3','c' becomes 3 and 12 above, and (3 << 4) | 12 gives 0x3C,
			// stored at index i / 2.
			byte datum = (byte)((workData[i] << 4) | workData[i + 1]);
			resultData[i / 2] = datum;
		}
		
		return resultData;
	}
   /*
     *   do encrypt or decrypt with password
     * @param  data  that need to deal with 
     * @param  pwd   64 hex char string
     * @param  encryptFlag true is encrypt and false is decrypt
     * */	
	private static byte[] doWithPWD(byte[] data,String pwd,boolean encryptFlag) throws Exception 
	{
		// Derives both CBC parameters from the password. Its 32 decoded bytes are split so that
		// bytes 0-7 form the IV and bytes 8-31 form the 24-byte Triple DES key. The same
		// 64-character password therefore always yields the same IV and key. Callers validate the
		// password first; with fewer than 32 bytes the copies below would throw.
		byte[] ivKey = HexToByte(pwd);
		Mechanism algName = new Mechanism("DESede/CBC/PKCS7Padding");
		byte[] iv = new byte[8];
		byte[] key = new byte[24];
		System.arraycopy(ivKey, 0, iv, 0, 8);
		System.arraycopy(ivKey, 8, key, 0, 24);
		// The IV travels inside the Mechanism as a CBCParam, while the key is passed separately to
		// RSAAndItsCloseSymAlgUtil.crypto. The second argument of that call selects encryption
		// (true) or decryption (false).
		algName.setParam(new CBCParam(iv));
		byte[] dataWithPwd = null;
		if (encryptFlag)
			dataWithPwd = RSAAndItsCloseSymAlgUtil.crypto(false, true, key,data, algName);
		else
			dataWithPwd = RSAAndItsCloseSymAlgUtil.crypto(false, false, key,data, algName);
		return dataWithPwd;
	}
	
	/**
	 * Performs the same Triple DES CBC operation as doWithPWD but with a caller-supplied IV and
	 * key. The length check up front rejects anything other than an 8-byte IV and a 24-byte key
	 * with a PKIException before any cipher work.
	 */
	private static byte[] doDES3WithCBC(byte[] data,
			byte[] iv,
			byte[] key,
			boolean ifEncrypt) throws Exception {
		if (iv.length != 8 || key.length != 24) throw new PKIException("iv.length must be 8 bytes and key.length must be 24 bytes!");
		Mechanism algName = new Mechanism("DESede/CBC/PKCS7Padding");
		algName.setParam(new CBCParam(iv));
		byte[] dataWithAlg = null;
		if (ifEncrypt)
			dataWithAlg = RSAAndItsCloseSymAlgUtil.crypto(false, true, key, data, algName);
		else
			dataWithAlg = RSAAndItsCloseSymAlgUtil.crypto(false, false, key, data, algName);
		return dataWithAlg;
	}
	
	
	
	/**
	* encrypt message by DESede(Triple DES),CBC,PKCS7Padding with password
	* @param  sourceData  source data that need to deal with 
	* @param  password    64 hex char string
	* @return encrypted data
	* 
	* */
	public static String encryptMessageByDES3(String sourceData,String password) throws PKIException	{
		// The password must be exactly 64 hex characters, which decode to the 32 bytes doWithPWD
		// splits into IV and key. The check runs before the try, so its PKIException reaches the
		// caller unwrapped.
		if(!isHex(password) || password.length() != 64)  throw new PKIException("the pwd is not hex string or length is not 64!");
		try {
			// The plain text is encoded as UTF-8 before encryption, and the ciphertext is returned
			// as a Base64 string. decryptMessageByDES3(String, String) therefore undoes Base64
			// first and UTF-8 last.
			byte[] sourceData_utf8 = sourceData.getBytes("UTF-8");
			byte[] encryptData = doWithPWD(sourceData_utf8, password, true);
			sourceData = null;
			return new String(Base64.encode(encryptData),"UTF-8");
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("Encrypt Failure", e);
		}
	}
	
	
    /**
     * encrypt message by SM2From certificate
     * @param  byte array message to be encrypted
     * @param certFilePath certificate path
     * @param Session    sadk session Instance
     * @return encrypted byte array message
     * */
	public static byte[] encryptMessageBySM2(byte[]sourceData,String certFilePath, Session session) throws PKIException {
		// Loads the certificate from the path and accepts only an SM2 public key. The result is
		// the session's SM2 ciphertext after the output-format step, Base64-encoded by
		// encryptForECITIC.
		X509Cert x509Cert = new X509Cert(certFilePath);
		PublicKey publicKey = x509Cert.getPublicKey();
		SM2PublicKey pubKey = null;
		if (publicKey instanceof SM2PublicKey) {
			pubKey = (SM2PublicKey)publicKey;
			Mechanism encryptAlg = new Mechanism("SM2");
			return encryptForECITIC(encryptAlg, pubKey, sourceData, session);
		} else {
			throw new PKIException("key is not SM2Publickey, SM2Publickey expected!");
		}
	}
	
		// @sourceData     the message
		// @x509Cert       certificate instance
		// @session        sadk session Instance
		// @return         encrypted data
	public static byte[] encryptMessageBySM2(byte[] sourceData, X509Cert x509Cert, Session session) throws PKIException {
		// Takes an already parsed certificate and applies the same SM2-only check and Base64
		// output as the path-based overload.
		PublicKey publicKey = x509Cert.getPublicKey();
		SM2PublicKey pubKey = null;
		if (publicKey instanceof SM2PublicKey) {
			pubKey = (SM2PublicKey)publicKey;
			Mechanism encryptAlg = new Mechanism("SM2");
			return encryptForECITIC(encryptAlg, pubKey, sourceData, session);
		} else {
			throw new PKIException("key is not SM2Publickey, SM2Publickey expected!");
		}
	}
		
	
	/**
	 * encrypt message by SM2 public Key
	 * @param  byte array message to be encrypted
	 * @param  sm2PublicKey public Key
	 * @param  session   sadk session Instance
	 * @return encrypted byte array message
	 * */
	public static byte[] encryptMessageBySM2(byte[] sourceData, Key publicKey, Session session) throws PKIException {
		// This is the overload the stream SM2 method calls. Any key that is not an SM2PublicKey,
		// including null, fails the instanceof test and raises PKIException.
		SM2PublicKey pubKey = null;
		if (publicKey instanceof SM2PublicKey) {
			pubKey = (SM2PublicKey)publicKey;
			Mechanism encryptAlg = new Mechanism("SM2");
			return encryptForECITIC(encryptAlg, pubKey, sourceData, session);
		} else {
			throw new PKIException("key is not SM2Publickey, SM2Publickey expected!");
		}
	}
		
	/** 
		 * decrypt message by SM2 private Key
	 * @param  byte array to be decrypted
	 * @param sm2FilePath   sm2 private Key file path
	 * @param sm2FilePwd   sm2 private Key file password
	 * @param session   sadk session Instance
	 * @return decrypted byte array 
	 * */
	public static byte[] decryptMessageBySM2(byte[] encryptedData, String sm2FilePath, String sm2FilePwd, Session session) throws PKIException {
		// Loads the SM2 private key from the key file with its password via KeyUtil, then goes
		// through decrypt, which Base64-decodes first. encryptedData must therefore be the Base64
		// output of an encryptMessageBySM2 method.
		SM2PrivateKey sm2PrivKey = KeyUtil.getPrivateKeyFromSM2(sm2FilePath, sm2FilePwd);
		Mechanism encryptAlg = new Mechanism("SM2");
		return decrypt(encryptAlg, sm2PrivKey, encryptedData, session);
	}

		/** 
		 * decrypt message by SM2 private Key
	 * @param  byte array to be decrypted
	 * @param privateKey privateKey instanceof SM2PrivateKey
	 * @param session   sadk session Instance
	 * @return decrypted byte array 
	 * */
	public static byte[] decryptMessageBySM2(byte[] encryptedData, Key privateKey, Session session) throws PKIException {
		// Only an SM2PrivateKey is accepted; null or any other key type fails the instanceof test.
		// The input must be Base64 because decrypt decodes it before calling the session.
		SM2PrivateKey sm2PrivKey = null;
		if (privateKey instanceof SM2PrivateKey) {
			sm2PrivKey = (SM2PrivateKey)privateKey;
			Mechanism encryptAlg = new Mechanism("SM2");
			return decrypt(encryptAlg, sm2PrivKey, encryptedData, session);
		} else {
			throw new PKIException("key is not SM2PrivateKey, SM2PrivateKey expected!");
		}
	}
		
	/**
	 * encrypt message by RSA Certificate
	 * @param  byte array message to be encrypted
	 * @param certFilePath certificate path
	 * @param session   sadk session Instance
	 * @return encrypted byte array message
	 * */
	public static byte[] encryptMessageByRSA(byte[] sourceData,String certFilePath, Session session) throws PKIException {	
		// Both certificate overloads reduce to the Key overload, which performs the type check and
		// the actual encryption.
		X509Cert x509Cert = new X509Cert(certFilePath);
		PublicKey publicKey = x509Cert.getPublicKey();
		return encryptMessageByRSA(sourceData, publicKey, session);
	}

	/**
	 * encrypt message by RSA public Key
	 * @param  sourceData   message to be encrypted
	 * @param  x509Cert  RSA certificate Instance
	 * @param  session   sadk session Instance 
	 * @return encrypted byte array message
	 * */
	public static byte[] encryptMessageByRSA(byte[] sourceData, X509Cert x509Cert, Session session) throws PKIException {
		PublicKey publicKey = x509Cert.getPublicKey();
		return encryptMessageByRSA(sourceData, publicKey, session);
	}

	/**
	 * encrypt message by RSA public Key
	 * @param  byte array to be encrypted
	 * @param  rsaPublicKey public Key
	 * @param  session   sadk session Instance 
	 * @return encrypted byte array message
	 */
	public static byte[] encryptMessageByRSA(byte[] sourceData, Key publicKey, Session session) throws PKIException {
		// Any PublicKey instance is accepted, and the mechanism fixes RSA in ECB mode with PKCS#1
		// padding. encryptForECITIC reformats only when the mechanism type is "SM2", so here the
		// session output is just Base64-encoded.
		PublicKey pubKey = null;
		if (publicKey instanceof PublicKey) {
			pubKey = (PublicKey)publicKey;
			Mechanism encryptAlg = new Mechanism("RSA/ECB/PKCS1PADDING");
			return encryptForECITIC(encryptAlg, pubKey, sourceData, session);
		} else {
			throw new PKIException("key is not Publickey, PublicKey expected!");
		}
	}
	
	/**
	 * decrypt message by RSA privateKey
	 * @param  encryptData encrypted data
	 * @param pfxFilePath  rsa private Key file path
	 * @param pfxFilePwd  rsa private Key file password
	 * @param  session   sadk session Instance 
	 * @return decrypted data
	 */
	public static byte[] decryptMessageByRSA(byte[] encryptData, String pfxFilePath, String pfxFilePwd, Session session) throws PKIException {
		// Reads the private key from a PFX file via KeyUtil and delegates to the Key overload,
		// which expects Base64 ciphertext.
		PrivateKey prvKey =  KeyUtil.getPrivateKeyFromPFX(pfxFilePath, pfxFilePwd);	
		return decryptMessageByRSA(encryptData, prvKey, session);
	}

		/** 
		 * decrypt message by RSA privateKey
	 * @param  encryptData encrypted data
	 * @param  privateKey privateKey
	 * @param  session   sadk session Instance 
	 * @return decrypted data
		 *         */
	public static byte[] decryptMessageByRSA(byte[] encryptData, Key privateKey, Session session) throws PKIException {
		// Accepts any PrivateKey. The ciphertext is Base64-decoded in decrypt before the session
		// decrypts it with RSA PKCS#1 padding.
		PrivateKey prvKey = null;
		if (privateKey instanceof PrivateKey) {
			prvKey = (PrivateKey)privateKey;
			Mechanism encryptAlg = new Mechanism("RSA/ECB/PKCS1PADDING");
			return decrypt(encryptAlg, prvKey, encryptData, session);
		} else {
			throw new PKIException("key is not PrivateKey, PrivateKey expected!");
		}
	}
		
	
	/**
	 * encrypt a the file by sm2 算法
	 *
	 * @param sourceFilePath  the file path to be encrypted   
	 * @param encryptFilePath encrypted File Path
	 * @param           SM2 certificate instance
	 * @param           session sadk Session Instatnce
	 *
	 * */
	public static void encryptFileBySM2(String sourceFilePath ,String encryptFilePath, X509Cert x509Cert, Session session) throws PKIException {
		try {
			// Reads the whole source file into memory, encrypts it, and writes the Base64 text of
			// the ciphertext, so decryptFileBySM2 can read it back directly. Only IOException is
			// wrapped here; a PKIException from encryption propagates unchanged.
			byte[] data = FileHelper.read(sourceFilePath);
			data = encryptMessageBySM2(data, x509Cert, session);
			FileHelper.write(encryptFilePath, data);
		} catch (IOException e) {
			throw new PKIException("EncryptFileBySM2 failure", e);
		}
	}
		
	/**
	 * decrypt a file by sm2
	 * @param encryptFilePath  encrypted file path
	 * @param decryptFilePath decrypted file path
	 * @param sm2PrvKey SM2 Private Key Instance
	 * */
	public static void decryptFileBySM2(String encryptFilePath ,String decryptFilePath,SM2PrivateKey sm2PrvKey, Session session) throws PKIException {
		try {
			// Expects the file to hold the Base64 text produced by encryptFileBySM2. The whole
			// file is read, decoded and decrypted in memory before the plain text is written.
			byte[] data = FileHelper.read(encryptFilePath);
			data = decryptMessageBySM2(data, sm2PrvKey, session);
			FileHelper.write(decryptFilePath, data);
		} catch (IOException e) {
			throw new PKIException("DecryptFileBySM2 failure", e);
		}
	}
	
	
	
	/**
     * decrypt string message with des3 alg   
     * @param  encryptData data that will be decrypted
     * @param  password    64 hex char string
     * @return decrypted source data
     * */
	public static String decryptMessageByDES3(String encryptData, String password) throws PKIException	{
		// Validation happens before the try, so a bad password surfaces as the original
		// PKIException rather than a wrapped one.
		if(!isHex(password) || password.length() != 64) 
			throw new PKIException("the pwd is not hex string or length is not 64!");
		try {
			// Reverses encryptMessageByDES3(String, String): Base64 decode, then Triple DES
			// decrypt with the password-derived IV and key, then interpret the plain bytes as
			// UTF-8.
			byte[] encryptData_utf8 = Base64.decode(encryptData.getBytes("UTF-8"));
			byte[] sourceData = doWithPWD(encryptData_utf8, password, false);
			encryptData = null;
			return new String(sourceData,"UTF-8");
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("Decrypt Failure", e);
		}
	}

	/**
     * encrypt a file with des3 alg
     * @param sourceFilePath  source file path that will be encrypted
     * @param encryptFilePath encrypt file path
     * @param password     64 hex char string
     * */
	public static void encryptFileByDES3(String sourceFilePath, 
										 String encryptFilePath, 
										 String password) throws PKIException {
		// Splits the 32 decoded password bytes into IV (first 8) and key (last 24) and streams the
		// file through bigFileBlockEncrypt. Unlike the message methods, the output file holds raw
		// ciphertext, not Base64.
		if (!isHex(password) || password.length() != 64) 
			throw new PKIException("the pwd is not hex string or length is not 64!");
		FileOutputStream fos = null;
		try {
			byte[] ivKey = HexToByte(password);
			byte[] iv = new byte[8];
			byte[] key = new byte[24];
			System.arraycopy(ivKey, 0, iv, 0, 8);
			System.arraycopy(ivKey, 8, key, 0, 24);
			CBCParam param = new CBCParam(iv);
			// This method owns the output stream and closes it in the finally block. The input
			// file is opened and closed inside bigFileBlockEncrypt.
			fos = new FileOutputStream(encryptFilePath);
			bigFileBlockEncrypt(true, key, new DESedeEngine(), param, new File(sourceFilePath), fos);
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("Encrypt Failure", e);
		} finally {
			// Close failures are swallowed so they cannot replace an exception already thrown from
			// the try block.
			if (fos != null) 
				try { 
					fos.close();
				} catch (Exception e) {}
			fos = null;
		}
	}

		/**
     * decrypt a file with des3 alg
     * @param encryptFilePath   encrypt file path to be decrypted 
     * @param plainTextFilePath 解密后的文件路径,plain text after decrypted
     * @param password     password    64 hex char string
     * */
	public static void decryptFileByDES3(String encryptFilePath, 
										 String plainTextFilePath, 
										 String password) throws PKIException {
		// Mirrors encryptFileByDES3 with the same key split, so the same 64-character password
		// must be used on both sides. A wrong password or altered file usually surfaces as a
		// padding error from doFinal and is wrapped as "Decrypt Failure".
		if (!isHex(password) || password.length() != 64) 
			throw new PKIException("the pwd is not hex string or length is not 64!");
		FileOutputStream fos = null;
		try {
			byte[] ivKey = HexToByte(password);
			byte[] iv = new byte[8];
			byte[] key = new byte[24];
			System.arraycopy(ivKey, 0, iv, 0, 8);
			System.arraycopy(ivKey, 8, key, 0, 24);
			CBCParam param = new CBCParam(iv);
			fos = new FileOutputStream(plainTextFilePath);
			bigFileBlockEncrypt(false, key, new DESedeEngine(), param, new File(encryptFilePath), fos);
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("Decrypt Failure", e);
		} finally {
			if (fos != null) 
				try {
					fos.close();
				} catch (Exception e) {}
			fos = null;
		}
	}
	
    /**
     * decrypt a file With des3 alg
     * @param encryptFilePath encrypted file path
     * @param out  decrypted ByteArrayOutputStream instance
     * @param password       password 64 hex char string
     * */
	public static void decryptFileByDES3(String encryptFilePath, 
										 ByteArrayOutputStream out,
										 String password) throws PKIException {
		// Writes the plain text into the caller's ByteArrayOutputStream, which is neither reset
		// nor closed. Any bytes already in it stay in front of the new ones.
		if (!isHex(password) || 64 != password.length()) 
			throw new PKIException("the pwd is not hex string or length is not 64!");
		try {
			byte[] ivKey = HexToByte(password);
			byte[] iv = new byte[8];
			byte[] key = new byte[24];
			System.arraycopy(ivKey, 0, iv, 0, 8);
			System.arraycopy(ivKey, 8, key, 0, 24);
			CBCParam param = new CBCParam(iv);
			bigFileBlockEncrypt(false, key, new DESedeEngine(), param, new File(encryptFilePath), out);
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("Decrypt Failure", e);
		}
	}
	
   /**
    * sm4 alg encrypt a file with password
    * @param sourceFilePath  the source file path 
    * @param encryptFilePath   encrypted file path
    * @param password   password
    * */
	public static void encryptFileBySM4(String sourceFilePath ,String encryptFilePath, String password) throws PKIException {
		try {
			// Reads the whole file into memory and encrypts it with the SM3-derived IV and key.
			// Unlike encryptMessageBySM4, the written bytes are raw ciphertext, not Base64.
			byte[] plainTextData = FileHelper.read(sourceFilePath);
			byte[] encryptTextData = pbeWithSM4Encrypt(true, password, plainTextData);
			FileHelper.write(encryptFilePath, encryptTextData);
		} catch (IOException e) {
			throw new PKIException("EncryptFileBySM4 failure", e);
		}
	}

    // encrypt message with sm4 alg
    // @param sourceData  that need to be encrypted
    // @param password       password
    // @return      base64 encrypted message
	public static byte[] encryptMessageBySM4(byte[] sourceData, String password) throws PKIException {
		// Returns Base64 bytes, which decryptMessageBySM4(byte[], String) decodes before
		// decrypting.
		return Base64.encode(pbeWithSM4Encrypt(true, password, sourceData));
	}
    /**
     * decrypt message with sm4 alg
     * @param  encryptData  base64 encrypted data
     * @param  password     password for the key of sm4 alg
     * @return decrypted message
     * */
	public static byte[] decryptMessageBySM4(byte[] encryptData, String password) throws PKIException {
		// The input must be the Base64 form produced by encryptMessageBySM4. A wrong password
		// usually fails in doFinal's padding check and comes back as PKIException.
		return pbeWithSM4Encrypt(false, password, Base64.decode(encryptData));
	}

	/** encrypt message with sm4 alg and iv
	 * @param sourceData  data that need to be encrypted
	 * @param iv        initial vector 
	 * @param key       个人设置秘钥
	 * @return base64 encrypted data
	 * 
	 **/ 
	public static byte[] encryptMessageBySM4(byte[] sourceData, byte[] iv, byte[] key) throws PKIException {
		// The IV and key must each be 16 bytes, which doSM4WithCBC enforces. The Base64 result is
		// meant for decryptMessageBySM4(byte[], byte[], byte[]).
		return Base64.encode(doSM4WithCBC(true, iv, key, sourceData));
	}
	
	/** 
	* decrypt message with sm4 alg and iv
	* @param encryptData  base64 encrypted data
	* @param iv        initial vector
	* @param key       user key
	* @return decrypted data
	* 
	**/ 
	public static byte[] decryptMessageBySM4(byte[] encryptData, byte[] iv, byte[] key) throws PKIException {
		// Base64 decoding happens before decryption, so raw ciphertext must not be passed here.
		return doSM4WithCBC(false, iv, key, Base64.decode(encryptData));
	}

	/**
	 * decrypt a file with sm4 alg 
	 * @param encryptFilePath  file path that need to be decrypted   
	 * @param plainTextFilePath  decrypted file path
	 * @param password  password
	 * */
	public static void decryptFileBySM4(String encryptFilePath ,String plainTextFilePath, String password) throws PKIException {
		try {
			// Expects the raw ciphertext written by encryptFileBySM4(String, String, String), not
			// Base64.
			byte[] encryptTextData = FileHelper.read(encryptFilePath);
			byte[] plainTextData = pbeWithSM4Encrypt(false, password, encryptTextData);
			FileHelper.write(plainTextFilePath, plainTextData);
		} catch (IOException e) {
			throw new PKIException("DecryptFileBySM4 failure", e);
		}
	}
	
	
	/**
	 * decrypt file with sm4 alg
	 * @param encryptFilePath  file to be decrypted file path
	 * @param out  decrypted ByteArrayOutputStream instance
	 * @param password  password
	 * */
	public static void decryptFileBySM4(String encryptFilePath ,ByteArrayOutputStream out, String password) throws PKIException {
		// A null stream is rejected with IllegalArgumentException before any file access. The
		// decrypted bytes are appended to whatever out already holds.
		if (out == null) throw new IllegalArgumentException("plainTextByteArrayOutputStream");
		try {
			byte[] encryptTextData = FileHelper.read(encryptFilePath);
			byte[] plainTextData = pbeWithSM4Encrypt(false, password, encryptTextData);
			out.write(plainTextData, 0, plainTextData.length);
		} catch (IOException e) {
			throw new PKIException("DecryptFileBySM4 failure", e);
		}
	}
	
	/**
	 * decrypt file with sm4 alg 
	 * @param encryptedFilePath  file path to be decrypted
	 * @param outDecryptedBytes  buffer that receives the decrypted data
	 * @param pass  password 
	 * @return  decrypted data length 
	 * */
	public static int decryptFileBySM4(String encryptedFilePath ,byte[] outDecryptedBytes, String pass) throws PKIException {
		// The caller's buffer must be at least as long as the encrypted file. Removing the PKCS7
		// padding always makes the plain text shorter than the ciphertext, so that bound leaves
		// room for the copy. Example: a 32-byte file that decrypts to 20 bytes needs a buffer of
		// at least 32; the method returns 20 and leaves buffer bytes from index 20 onward
		// untouched.
		if (outDecryptedBytes == null) throw new PKIException("null not allowed for outPlainTextBytes");
		byte[] decryptedBytes = null;
		byte[] encryptedBytes = null;
		try {
			encryptedBytes = FileHelper.read(encryptedFilePath);
			if (outDecryptedBytes.length < encryptedBytes.length)
				throw new SecurityException("small length not allowed for outPlainTextBytes");
			decryptedBytes = pbeWithSM4Encrypt(false, pass, encryptedBytes);
			System.arraycopy(decryptedBytes, 0, outDecryptedBytes, 0, decryptedBytes.length);
			return decryptedBytes.length;
		} catch (Exception e) {
			throw new PKIException("encrypt failure", e);
		} finally {
			decryptedBytes = null;
			encryptedBytes = null;
		}
	}

	
	
		
	/**
	 * private method that handle file to encrypt or decrypt
	 * @param encryptFlag  encrypted flag
	 * @param key        key
	 * @param engine     BlockCipher
	 * @param param      algorithm parameters 
	 * @param inFile     file to be encrypted or decrypted
	 * @param out        encrypted encrypted file out stream
	 * 
	 * */
	private static void bigFileBlockEncrypt(boolean encryptFlag,
											byte[] key,
											BlockCipher engine,
											CBCParam param,
											File inFile,
											FileOutputStream out) throws Exception {
		// Streams the file through a padded CBC cipher without loading it whole. Each full buffer
		// read while bytes remain goes through processBytes only. The first read that is shorter
		// than the buffer, or that brings the total to the file length, also runs doFinal, which
		// adds the PKCS7 padding on encryption or checks and strips it on decryption, and then the
		// loop stops.
		PaddedBufferedBlockCipher cipher = null;
		ParametersWithIV params = null;
		FileInputStream fis = null;
		try {
			// The engine is wrapped in CBC with PKCS7 padding here, so callers pass a bare block
			// engine such as DESedeEngine. The IV comes from the CBCParam and has to match the
			// engine's block size.
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), new PKCS7Padding());
			params = new ParametersWithIV(new KeyParameter(key), param.getIv());
			cipher.init(encryptFlag, params);
			int readLen = 0;
			byte[] buffer = new byte[FileAndBufferConfig.BIG_FILE_BUFFER];
			// The extra 100 bytes leave room for input held back by the previous processBytes call
			// plus the final padding block. Together these can make one step's output larger than
			// the chunk just read.
			byte[] outBytes = new byte[FileAndBufferConfig.BIG_FILE_BUFFER + 100];
			long readTotalLen = 0L;
			long fileLen = inFile.length();
			int processLen = 0;
			fis = new FileInputStream(inFile);
			// For an empty file the first read returns -1, so the loop body never runs, doFinal is
			// never called and nothing is written.
			while ((readLen = fis.read(buffer)) > 0)  {
				readTotalLen += readLen;
				// Example, if BIG_FILE_BUFFER were 4096 and the file 8192 bytes long: the first
				// read totals 4096, which is below 8192, so that chunk is only processed. The
				// second read totals 8192, which is not below the file length, so it takes the
				// final branch. Any read shorter than the buffer is treated as the last chunk.
				if (readLen == FileAndBufferConfig.BIG_FILE_BUFFER && readTotalLen < fileLen) {
					processLen = cipher.processBytes(buffer, 0, readLen, outBytes, 0);
					out.write(outBytes, 0, processLen);
				} else {
					int len1 = cipher.processBytes(buffer, 0, readLen, outBytes, 0);
					int len2 = cipher.doFinal(outBytes, len1);
					out.write(outBytes, 0, len1 + len2);
					break;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Only the input stream opened here is closed; out belongs to the caller.
			if (fis != null) try { 
				fis.close();
			} catch (Exception e) {}
			fis = null;
		}
	}
	
	/**
	 * private method that handle file to encrypt or decrypt
	 * @param encryptFlag  encrypted flag
	 * @param key        key
	 * @param engine     BlockCipher
	 * @param param      algorithm parameters 
	 * @param inFile     file to be encrypted or decrypted
	 * @param out        encrypted encrypted file out stream
	 * 
	 * */
	private static void bigFileBlockEncrypt(boolean encryptFlag,
											byte[] key,
											BlockCipher engine,
											CBCParam param,
											File inFile,
											ByteArrayOutputStream out) throws Exception {
		// Runs the same loop as the FileOutputStream overload, writing into an in-memory buffer
		// instead. The type of out is what selects this overload for decryptFileByDES3(String,
		// ByteArrayOutputStream, String).
		PaddedBufferedBlockCipher cipher = null;
		ParametersWithIV params = null;
		FileInputStream fis = null;
		try {
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), new PKCS7Padding());
			params = new ParametersWithIV(new KeyParameter(key), param.getIv());
			cipher.init(encryptFlag, params);
			int readLen = 0;
			byte[] buffer = new byte[FileAndBufferConfig.BIG_FILE_BUFFER];
			byte[] outBytes = new byte[FileAndBufferConfig.BIG_FILE_BUFFER + 100];
			long readTotalLen = 0L;
			long fileLen = inFile.length();
			int processLen = 0;
			fis = new FileInputStream(inFile);
			while ((readLen = fis.read(buffer)) > 0)  {
				readTotalLen += readLen;
				if (readLen == FileAndBufferConfig.BIG_FILE_BUFFER && readTotalLen < fileLen) {
					processLen = cipher.processBytes(buffer, 0, readLen, outBytes, 0);
					out.write(outBytes, 0, processLen);
				} else {
					int len1 = cipher.processBytes(buffer, 0, readLen, outBytes, 0);
					int len2 = cipher.doFinal(outBytes, len1);
					out.write(outBytes, 0, len1 + len2);
					break;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (fis != null) try { 
				fis.close();
			} catch (Exception e) {}
			fis = null;
		}
	}
	
	
	/**
	 * private method that handle file to encrypt or decrypt
	 * @param encryptFlag  encrypted flag
	 * @param key        key
	 * @param engine     BlockCipher
	 * @param param      algorithm parameters 
	 * @param in     file to encrypted or decrypted
	 * @param out        file out stream that encrypted or decrypted
	 * */
	private static void bigFileBlockEncrypt(boolean encryptFlag, 
											byte[] key, 
											BlockCipher engine, 
											CBCParam param, 
											InputStream in, 
											OutputStream out) throws Exception {
		// Works on caller-owned streams and closes neither of them.
		PaddedBufferedBlockCipher cipher = null;
		ParametersWithIV params = null;
		try {
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), new PKCS7Padding());
			params = new ParametersWithIV(new KeyParameter(key), param.getIv());
			cipher.init(encryptFlag, params);
			int readLen = 0;
			byte[] buffer = new byte[FileAndBufferConfig.BIG_FILE_BUFFER];
			byte[] outBytes = new byte[FileAndBufferConfig.BIG_FILE_BUFFER + 100];
			long readTotalLen = 0L;
			// The end of input is judged against in.available() taken before any read instead of a
			// file length. The final branch is reached once the running total is no longer below
			// that figure, or when a read returns fewer bytes than the buffer holds.
			long fileLen = in.available();
			int processLen = 0;
			while ((readLen = in.read(buffer)) > 0)  {
				readTotalLen += readLen;
				if (readLen == FileAndBufferConfig.BIG_FILE_BUFFER && readTotalLen < fileLen) {
					processLen = cipher.processBytes(buffer, 0, readLen, outBytes, 0);
					out.write(outBytes, 0, processLen);
				} else {
					int len1 = cipher.processBytes(buffer, 0, readLen, outBytes, 0);
					int len2 = cipher.doFinal(outBytes, len1);
					out.write(outBytes, 0, len1 + len2);
					break;
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	
    // pack encrypted data 
    // @param encryptAlg common encrypted alg
    // @param key      encrpt key
    // @param sourceData encryptData
    // @param session sadk session instance
    // @ return base64 encrypted data
    public static byte[] encrypt(Mechanism encryptAlg, Key key, byte[] sourceData, Session session)throws PKIException {
	    // Encrypts through the session and Base64-encodes the result. It skips the SM2OutputFormat
	    // step that encryptForECITIC applies, so for SM2 its output layout is not the same as
	    // encryptMessageBySM2's.
	    try {
	        byte[] encryptedBytes = session.encrypt(encryptAlg, key, sourceData);
	        return Base64.encode(encryptedBytes);
	    } catch (PKIException e){
	        throw e;
	    } catch (Exception e) {
	        throw new PKIException("Encrypt Failure", e);
	    }
    }
			
	// encrypt data, SM2 results are converted to the SM2 output format
	// @param encryptAlg  encrypted algorithm
	// @param key    key 
	// @param sourceData   source data
	// @return base64 Encrypted data
	private static byte[] encryptForECITIC(Mechanism encryptAlg, Key key, byte[]sourceData, Session session) throws PKIException {
	    // Shared by the SM2 and RSA message methods: session encryption, then the SM2
	    // output-format step, then Base64. A PKIException from the session passes through
	    // unchanged; other exceptions are wrapped.
	    try {
	        byte[] encryptedBytes = session.encrypt(encryptAlg, key, sourceData);
			encryptedBytes = sm2FormatEncrypted64Bytes(encryptAlg, encryptedBytes);
	        return Base64.encode(encryptedBytes);
	    } catch (PKIException e){
	        throw e;
	    } catch (Exception e) {
	        throw new PKIException("Encrypt Failure", e);
	    }
	}

    /**
     * Counterpart to both encrypt and encryptForECITIC. The input is Base64-decoded before the
     * session decrypts it, so raw ciphertext must not be passed.
     */
    public static byte[] decrypt(Mechanism encryptAlg, Key key, byte[] encryptData, Session session)throws PKIException {
        try {
            return session.decrypt(encryptAlg, key, Base64.decode(encryptData));
        }catch (PKIException e){
            throw e;
        }catch (Exception e){
            throw new PKIException("Encrypt Failure", e);
        }		
    }
	
    /**
	* serialize file that common asymmetric algorithm handle
	* @param encryptAlg  algorithm that will used for encrypt
	* @param key     key 
	* @param sourceFilePath file that prepare to be deal with
	* @param encryptFilePath encrypted file path
	* @param session sadk session instance
	*
	* */
    public static void encrypt(Mechanism encryptAlg, 
	    						Key key,
	    						String sourceFilePath, 
	    						String encryptFilePath, 
	    						Session session)throws PKIException {
        // Streams from the source file to the target file through session.encrypt with no Base64
        // step, and the path-based decrypt reads that output back. Every exception, PKIException
        // included, is wrapped in a new PKIException here, whereas the decrypt counterpart
        // rethrows PKIException as it is.
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try
        {
            fis = new FileInputStream(sourceFilePath);
            File f = new File(encryptFilePath);
            // The target file is created if it is absent. FileOutputStream then opens it and
            // truncates any existing content.
            if (!f.exists())
                f.createNewFile();
            fos = new FileOutputStream(f);
            session.encrypt(encryptAlg,  key, fis, fos);
        }catch (Exception e)
        {
            throw new PKIException("encrypt failure", e);
        }finally{
            // Close failures are ignored so they cannot hide the exception from the try block.
            if (fis != null) try { fis.close();} catch (Exception e) {}
            if (fis != null) try { fos.close();} catch (Exception e) {}            
            fis = null;
            fos = null;
        }
    }
	
    //decrypt file for common asymmetric used
    //@param encryptAlg   algorithm of asymmetric encrypt
    //@param key     relative private key 
    //@param encryptFilePath  relative encrypted file
    //@param plainTextFilePath plain file that will be produced
    //@param session	sadk session instance
    public static void decrypt(Mechanism encryptAlg, 
							   Key key, 
							   String encryptFilePath,
							   String plainTextFilePath, 
							   Session session) throws PKIException{
        // Mirrors the path-based encrypt: it opens both files, lets session.decrypt stream between
        // them and closes them in finally. The input is read as raw session output, with no Base64
        // decoding.
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(encryptFilePath);
            File f = new File(plainTextFilePath);
            if (!f.exists())
                f.createNewFile();
            fos = new FileOutputStream(f);
            session.decrypt(encryptAlg, key, fis, fos);
        }catch (PKIException e){
            throw e;
        }catch (Exception e) {
            throw new PKIException("Decrypt Failure", e);
        }finally{
            // Close failures are ignored here as well, so a decryption error is what reaches the
            // caller.
            if (fis != null) try { fis.close();} catch (Exception e) {}
            if (fis != null) try { fos.close();} catch (Exception e) {}            
            fis = null;
            fos = null;
        }
    }
	
    //key derived private method
    private static byte[] KDF(byte[] z) {
        // Produces 32 bytes as SM3 over the input followed by the four-byte counter 0x00000001.
        // With a single counter block the result is exactly one SM3 digest, which
        // pbeWithSM4Encrypt splits into IV and key.
        byte[] ct = new byte[]{0, 0, 0, 1};
        SM3Digest sm3 = new SM3Digest();
        sm3.update(z, 0, z.length);
        sm3.update(ct, 0, ct.length);
        byte[] hash = new byte[32];
        sm3.doFinal(hash, 0);
        return hash;
    }
	
	/******************SM4 encrypt and decrypt******************/
	private static byte[] pbeWithSM4Encrypt(boolean encryptFlag, String pass, byte[] data) throws PKIException {
		PaddedBufferedBlockCipher cipher = null;
        try {
            // The password's UTF-8 bytes go through KDF; the first 16 digest bytes become the CBC
            // IV and the last 16 the SM4 key. A given password therefore always gives the same IV
            // and key, and the same plain text always gives the same ciphertext. A null password
            // or null data throws inside the try and comes out as PKIException.
            byte[] src = pass.getBytes("UTF8");
            byte[] hash = KDF(src);
            byte[] iv = new byte[16];
            System.arraycopy(hash, 0, iv, 0, 16);
			byte[] key = new byte[16];
			System.arraycopy(hash, 16, key, 0, 16);
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
			ParametersWithIV params = new ParametersWithIV(new KeyParameter(key), iv);
			cipher.init(encryptFlag, params);
			// getOutputSize gives an upper bound on the output. Encrypting 20 bytes yields exactly
			// 32, equal to the bound, so tempData is returned as it is. Decrypting those 32 bytes
			// also has a bound of 32 but yields 20, so the result is copied into a 20-byte array.
			int len = cipher.getOutputSize(data.length);
			byte[] tempData = new byte[len];
			int len1 = cipher.processBytes(data, 0, data.length, tempData, 0);
			int len2 = cipher.doFinal(tempData, len1);
			int total = len1 + len2;
			if(total >= len) return tempData;
			byte[]  removeZeroSourceData = new byte[total];
			System.arraycopy(tempData, 0, removeZeroSourceData, 0, total);
			return removeZeroSourceData;
        } catch (Exception e) {
			throw new PKIException("Encrypt Failure", e);
		}
	}
	
	
		/* 原始数据的sm4加密、解密  */
    // @param   encryptFlag   encrypted:true   decrypted:false
    // @param   iv for sm4 Cbc mode
    // @param   key  key of sm4 cbcmode
    // @param   data source data
    // @return resultData
	private static byte[] doSM4WithCBC(boolean encryptFlag, byte[] iv, byte[] key, byte[] data) throws PKIException {
		// Rejects anything other than a 16-byte IV and a 16-byte key before building the cipher.
		// This PKIException is raised outside the try and reaches callers unwrapped, while cipher
		// failures inside the try are wrapped.
		if (iv.length != 16 || key.length != 16)
			throw new PKIException("iv.length and key.length must be 16 bytes!");
				
		PaddedBufferedBlockCipher cipher = null;
        try {
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
			ParametersWithIV params = new ParametersWithIV(new KeyParameter(key), iv);
			cipher.init(encryptFlag, params);
			// Uses the same output-size trimming as pbeWithSM4Encrypt: encrypted output fills the
			// bound, and decrypted output is shorter by the padding length and is copied out.
			int len = cipher.getOutputSize(data.length);
			byte[] tempData = new byte[len];
			
			int len1 = cipher.processBytes(data, 0, data.length, tempData, 0);
			int len2 = cipher.doFinal(tempData, len1);
			int total = len1 + len2;
			
			if (total >= len) return tempData;
			byte[] removeZeroSourceData = new byte[total];
			System.arraycopy(tempData, 0, removeZeroSourceData, 0, total);
			return removeZeroSourceData;
        } catch (Exception e) {
			throw new PKIException("Encrypt/Decrypt Failure", e);
		}
	}
	
	/******************DES3 encrypt and decrypt******************/
	/**
	*   encrypt messages with des3 alg  
	*   @param sourceData  source data
	*   @param password   64 hex char string 
	*   @return  base64 encrypted data
	*   @throws PKIException System Error .
	*
	* */
    public static byte[] encryptMessageByDES3(byte[] sourceData, String password) throws PKIException	{
		// Byte-array variant with no UTF-8 step that returns Base64 bytes. The password check sits
		// outside the try, while every later failure, including a PKIException from the cipher, is
		// rewrapped as "Encrypt message failure".
		if(!isHex(password) || password.length() != 64)  throw new PKIException("the pwd is not hex string or length is not 64!");
		try {
			byte[] encryptData = doWithPWD(sourceData, password, true);
			return Base64.encode(encryptData);
		} catch (Exception e) {
			throw new PKIException("Encrypt message failure", e);
		} 
	}
	
    // decrypt message with des3 alg  
    // @param base64EncryptedBytes base64 encrypted data
    // @param password        64 hex char string 
    // @return decrypted message
    // @throws PKIException System Error.
    public static byte[] decryptMessageByDES3(byte[] base64EncryptedBytes, String password) throws PKIException	{
        // Expects Base64 input and returns the raw plain bytes. The password check runs before the
        // try, and later failures are wrapped.
        if(!isHex(password) || password.length() != 64) throw new PKIException("the pwd is not hex string or length is not 64!");
        try {
            byte[] decryptedData = doWithPWD(Base64.decode(base64EncryptedBytes), password, false);
            return decryptedData;
        } catch (Exception e) {
            throw new PKIException("Decrypt message failure", e);
        } 
    }

    // 加密明文数据
    // @param      sourceData    源数据
    // @param des3key     24 Byte
    // @param des3iv      8 Byte
    // @return     加密后的数据
    // @throws     PKIException 异常描述
	public static byte[] encryptMessageByDES3(byte[] sourceData, byte[] des3iv, byte[] des3key) throws PKIException	{
		// The IV and key lengths are checked in doDES3WithCBC, whose PKIException is caught and
		// wrapped again here. The output is Base64.
		try {
			byte[] encryptData = doDES3WithCBC(sourceData, des3iv, des3key, true);
		return Base64.encode(encryptData);
		} catch (Exception e) {
			throw new PKIException("Encrypt message failure", e);
		} 		
	}
	
	//  decrypt base64 encrypted data
    //  @param base64EncryptedBytes base64 encryptData
    //  @param des3key     des3key
    //  @param des3iv      des3iv
    //  @return decrypted data
    public static byte[] decryptMessageByDES3(byte[] base64EncryptedBytes, byte[] des3iv, byte[] des3key) throws PKIException	{
    	// The parameters come as IV then key, matching doDES3WithCBC's required lengths of 8 and
    	// 24 bytes. The input must be Base64.
    	try {
			byte[] decryptedData = doDES3WithCBC(Base64.decode(base64EncryptedBytes), des3iv, des3key, false);
			return decryptedData;
    	} catch (Exception e) {
    		throw new PKIException("Decrypt message failure", e);
    	}
    }
	
    // encrypt file with des3
    // @param plainFileInputStream source file 
    // @param out 输出流
    // @param des3key 
    // @param des3iv
    // @throws PKIException System Error
	public static void encryptFileByDES3(FileInputStream plainFileInputStream, 
										 FileOutputStream out, 
										 byte[] des3iv, 
										 byte[] des3key) throws PKIException {
		// Streams between caller-owned streams and closes neither. No length check is made here,
		// so a wrong IV or key size fails during cipher init and is wrapped.
		try {
			CBCParam param = new CBCParam(des3iv);
			bigFileBlockEncrypt(true, des3key, new DESedeEngine(), param, plainFileInputStream, out);
		} catch (Exception e) {
			throw new PKIException("Encrypt file failure", e);
		}
	}
	
    // decrypt file with des3
    // @param encryptedFileInputStream encrypted file 
    // @param out 输出流
    // @param des3key
    // @param des3iv
    // @throws PKIException System Error.
		public static void decryptFileByDES3(FileInputStream encryptedFileInputStream, 
										 FileOutputStream out, 
										 byte[] des3iv, 
										 byte[] des3key) throws PKIException {
		// Decrypting counterpart with the same stream ownership. A wrong IV, a wrong key or
		// damaged input surfaces from init or doFinal and is wrapped as PKIException.
		try {
			CBCParam param = new CBCParam(des3iv);
			bigFileBlockEncrypt(false, des3key, new DESedeEngine(), param, encryptedFileInputStream, out);
		} catch (Exception e) {
			throw new PKIException("Encrypt file failure", e);
		}
	}
	
	/**
	* 将待加密的文件数据进行加密，加密后的数据写入OutputStream中
	* @param plainFileInputStream 待加密的原文件数据流，此API对该文件流不进行自动关闭处理
	* @param out 待加密的原文件数据流加密后输出的文件流，使用完毕后必须由调用者手工关闭之
	* @param password
	* @throws PKIException 异常描述
	* */
	public static void encryptFileByDES3(FileInputStream plainFileInputStream, FileOutputStream out, String password) throws PKIException {
		// Uses the same password split as the path-based Triple DES methods and the same chunked
		// cipher loop. A file produced by either form can be decrypted by the other with the same
		// password.
		if (!isHex(password) || password.length() != 64) throw new PKIException("the pwd is not hex string or length is not 64!");
		try {
			byte[] ivKey = HexToByte(password);
			byte[] iv = new byte[8];
			byte[] key = new byte[24];
			System.arraycopy(ivKey, 0, iv, 0, 8);
			System.arraycopy(ivKey, 8, key, 0, 24);
			CBCParam param = new CBCParam(iv);
			bigFileBlockEncrypt(true, key, new DESedeEngine(), param, plainFileInputStream, out);
		} catch (Exception e) {
			throw new PKIException("Encrypt file failure", e);
		}
	}

	/**
	* 将待解密的文件数据进行解密，解密后的数据写入OutputStream中
	* @param encryptedFileInputStream 待解密的原文件数据流，此API对该文件流不进行自动关闭处理
	* @param out 待解密的原文件数据流解密后输出的文件流，使用完毕后必须由调用者手工关闭之
	* @param password
	* @throws PKIException 异常描述
	* */
	public static void decryptFileByDES3(FileInputStream encryptedFileInputStream, FileOutputStream out, String password) throws PKIException {
		// Neither stream is closed here; the caller has to close out once decryption returns.
		if (!isHex(password) || password.length() != 64) throw new PKIException("the pwd is not hex string or length is not 64!");
		try {
			byte[] ivKey = HexToByte(password);
			byte[] iv = new byte[8];
			byte[] key = new byte[24];
			System.arraycopy(ivKey, 0, iv, 0, 8);
			System.arraycopy(ivKey, 8, key, 0, 24);
			CBCParam param = new CBCParam(iv);
			bigFileBlockEncrypt(false, key, new DESedeEngine(), param, encryptedFileInputStream, out);
		} catch (Exception e) {
			throw new PKIException("Decrypt file failure", e);
		}
	}
	
	// encrypt file stream with sm4 alg and password
	public static void encryptFileBySM4(FileInputStream plainFileInputStream, FileOutputStream out, String password) throws PKIException {
		byte[] plainTextData = null;
        byte[] encryptTextData = null;
        try {
            // The buffer is sized from available(), taken as the remaining byte count, and
            // readFully then demands exactly that many bytes. The whole stream is held in memory,
            // and the raw ciphertext, not Base64, is written.
            int dataLen = plainFileInputStream.available();
            plainTextData = new byte[dataLen];
            new DataInputStream(plainFileInputStream).readFully(plainTextData);
            encryptTextData = pbeWithSM4Encrypt(true, password, plainTextData);
			out.write(encryptTextData);
        } catch (PKIException e){
            throw e;
        } catch (FileNotFoundException e) {
            throw new PKIException("Encrypt file failure", e);
        } catch (IOException e) {
            throw new PKIException("Encrypt file failure", e);
        } catch (Exception e) {
            throw new PKIException("Encrypt file failure", e);
        }
	}
	
	// decrypt file stream with sm4 alg and password
	public static void decryptFileBySM4(FileInputStream encryptedFileInputStream, FileOutputStream out, String password) throws PKIException {
		byte[] decryptedData = null;
        byte[] encryptedData = null;
        try {
            // Reads the rest of the stream into memory as raw ciphertext, matching what
            // encryptFileBySM4 writes. Neither stream is closed.
            int dataLen = encryptedFileInputStream.available();
            encryptedData = new byte[dataLen];
            new DataInputStream(encryptedFileInputStream).readFully(encryptedData);
            decryptedData = pbeWithSM4Encrypt(false, password, encryptedData);
            out.write(decryptedData);
        } catch (PKIException e){
            throw e;
        } catch (FileNotFoundException e) {
            throw new PKIException("Decrypt file failure", e);
        } catch (IOException e) {
            throw new PKIException("Decrypt file failure", e);
        } catch (Exception e) {
            throw new PKIException("Decrypt file failure", e);
        }
	}
	
	// encrypt file stream with sm4 alg, iv and key
	public static void encryptFileBySM4(FileInputStream plainFileInputStream, FileOutputStream out, byte[] sm4iv, byte[] sm4key) throws PKIException {
		byte[] plainTextData = null;
        byte[] encryptTextData = null;
        try {
            // Like the password variant but with an explicit 16-byte IV and key. The length
            // PKIException from doSM4WithCBC passes through unwrapped.
            int dataLen = plainFileInputStream.available();
            plainTextData = new byte[dataLen];
            new DataInputStream(plainFileInputStream).readFully(plainTextData);
            encryptTextData = doSM4WithCBC(true, sm4iv, sm4key, plainTextData);
			out.write(encryptTextData);
        } catch (PKIException e){
            throw e;
        } catch (FileNotFoundException e) {
            throw new PKIException("Encrypt file failure", e);
        } catch (IOException e) {
            throw new PKIException("Encrypt file failure", e);
        } catch (Exception e) {
            throw new PKIException("Encrypt file failure", e);
        }
	}
	
	// decrypt file stream with sm4 alg, iv and key
	public static void decryptFileBySM4(FileInputStream encryptedFileInputStream, FileOutputStream out, byte[] sm4iv, byte[] sm4key) throws PKIException {
		byte[] decryptedData = null;
        byte[] encryptedData = null;
        try {
            // Reads the rest of the stream as raw SM4 ciphertext and decrypts it in memory with
            // the given IV and key. Neither stream is closed.
            int dataLen = encryptedFileInputStream.available();
            encryptedData = new byte[dataLen];
            new DataInputStream(encryptedFileInputStream).readFully(encryptedData);
            decryptedData = doSM4WithCBC(false, sm4iv, sm4key, encryptedData);
            out.write(decryptedData);
        } catch (PKIException e){
            throw e;
        } catch (FileNotFoundException e) {
            throw new PKIException("Encrypt file failure", e);
        } catch (IOException e) {
            throw new PKIException("Encrypt file failure", e);
        } catch (Exception e) {
            throw new PKIException("Encrypt file failure", e);
        }
	}

	/**
	 * Generic counterpart of encryptForECITIC: the SM2 format step applies only to an "SM2"
	 * mechanism, followed by Base64. Unlike encryptForECITIC, every exception, PKIException
	 * included, is rewrapped.
	 */
	public static byte[] encryptMessage(Mechanism encryptAlg, PublicKey sm2PubKey, byte[] plainTextData, Session session) throws PKIException {
	    try {
	        byte[] encryptedData = session.encrypt(encryptAlg, sm2PubKey, plainTextData);
			encryptedData = sm2FormatEncrypted64Bytes(encryptAlg, encryptedData);
	        encryptedData = Base64.encode(encryptedData);
	        return encryptedData;
	    } catch (Exception e) {
	        throw new PKIException("Encrypt message failure", e);
	    }
    }

	/**
	 * Base64-decodes before session decryption, so it reads the output of encryptMessage or the
	 * encryptMessageBy methods. All exceptions are rewrapped.
	 */
	public static byte[] decryptMessage(Mechanism encryptAlg, Key key, byte[] base64EncryptedBytes, Session session) throws PKIException {
	    try {
	        return session.decrypt(encryptAlg, key, Base64.decode(base64EncryptedBytes));
	    } catch (Exception e) {
	        throw new PKIException("Decrypt message failure", e);
	    }
	}

	/**
	 * Streams through the session with no Base64 and no SM2 format step; neither stream is closed
	 * here.
	 */
	public static void encrypt(Mechanism mechanism, Key key, FileInputStream plainFileInputStream, FileOutputStream out, Session session) throws PKIException {
	    try {
	        session.encrypt(mechanism, key, plainFileInputStream, out);
	    } catch (PKIException e){
	        throw e;
	    } catch (Exception e) {
	        throw new PKIException("Encrypt  failure", e);
	    }
	}

	/**
	 * Streams through session.decrypt and expects the raw output of the stream encrypt, not
	 * Base64. The caller closes both streams.
	 */
	public static void decrypt(Mechanism encryptAlg, Key key, FileInputStream encryptFileInputStream, FileOutputStream out, Session session) throws PKIException {
	    try {
	        session.decrypt(encryptAlg, key, encryptFileInputStream, out);
	    } catch (PKIException e){
	        throw e;
	    } catch (Exception e) {
	        throw new PKIException("Decrypt  failure", e);
	    }
	}

	public static void encryptFileBySM2(FileInputStream plainFileInputStream,
									 FileOutputStream out,
									 X509Cert sm2cert,
									 Session session)throws PKIException {
		try {
			// Uses the certificate's public key; the SM2 type check happens further down, in
			// encryptMessageBySM2.
			encryptFileBySM2(plainFileInputStream, out, sm2cert.getPublicKey(), session);
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("Encrypt file failure", e);
		}
	}

	//encrypt file stream with sm2 public key
	public static void encryptFileBySM2(FileInputStream plainFileInputStream,
									FileOutputStream out,
									PublicKey sm2pubKey,
									Session session)throws PKIException {
        try {
			// Reads the whole stream into memory and encrypts it with Base64 output. The written
			// bytes are therefore Base64 text, which is what decryptFileBySM2(FileInputStream,
			// ...) expects.
			byte[] plainData = new byte[plainFileInputStream.available()];
			new DataInputStream(plainFileInputStream).readFully(plainData);
			byte[] encryptedData = encryptMessageBySM2(plainData, sm2pubKey, session);
			out.write(encryptedData);
        } catch (PKIException e){
            throw e;
        } catch (Exception e) {
            throw new PKIException("Encrypt file failure", e);
        }
	}

	/**
	* 将待解密的文件数据进行解密，解密后的数据写入out中
	* @param encryptedFileInputStream 待解密的原文件数据流，此API对该文件流不进行自动关闭处理
	* @param out 待解密的原文件数据流解密后输出的文件流，使用完毕后必须由调用者手工关闭之
	* @param sm2priKey
	* @param session sadk session instance
	* @throws PKIException 异常描述
	* */

	public static void decryptFileBySM2(FileInputStream encryptedFileInputStream,
									FileOutputStream out,
									PrivateKey sm2priKey,
									Session session) throws PKIException {
        try {
			// Reads the rest of the stream as the Base64 text written by encryptFileBySM2 and
			// decrypts it in memory. decryptMessageBySM2 rejects any key that is not an
			// SM2PrivateKey, and neither stream is closed here.
			byte[] encryptedData = new byte[encryptedFileInputStream.available()];
			new DataInputStream(encryptedFileInputStream).readFully(encryptedData);
			byte[] decryptedData = decryptMessageBySM2(encryptedData, sm2priKey, session);
			out.write(decryptedData);
        } catch (PKIException e){
            throw e;
        } catch (Exception e) {
            throw new PKIException("Decrypt file failure", e);
        }
	}

	/**
	 * Runs session SM2 output through SM2OutputFormat.sm2FormatEncryptedRAWBytes only when the
	 * mechanism type string equals "SM2". A null mechanism or any other type returns the bytes
	 * unchanged, so RSA results pass straight through.
	 */
	private static final byte[] sm2FormatEncrypted64Bytes(Mechanism mechanism, byte[] encryptedBytes) {
		if (mechanism == null) return encryptedBytes;
		if ("SM2".equals(mechanism.getMechanismType())) {
			encryptedBytes = SM2OutputFormat.sm2FormatEncryptedRAWBytes(encryptedBytes);
		}
		return encryptedBytes;
	}
	
	
	
}
