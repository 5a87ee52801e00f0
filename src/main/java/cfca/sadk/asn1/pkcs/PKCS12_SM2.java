/*
 * Writes and reads the password-protected SM2 key file described below. CombineSM2Data encrypts
 * the key under an SM4 key derived by PBKDF2 and returns DER. Reading takes two steps: load parses
 * the structure and keeps the encrypted key and certificate, then decrypt derives the key from the
 * password and the parameters stored in the file and rebuilds the SM2 private key. deriveKey and
 * sm4 serve both directions, so files stay readable only while the two directions use them the
 * same way.
 */
package cfca.sadk.asn1.pkcs;

import java.security.PrivateKey;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.algorithm.util.SM2AndItsCloseSymAlgUtil;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * SM2 密钥文件（本工具包自定格式，建于 PKCS#8/PKCS#5 与 GM/T 0006 的公开 OID 之上），DER 编码：
 * <pre>
 * SM2KeyFile ::= SEQUENCE {
 *     version              INTEGER (1),
 *     encryptedPrivateKey  EncryptedPrivateKeyInfo,  -- PKCS#8；明文为 SM2 私钥的 PrivateKeyInfo
 *     certificate          Certificate }             -- 明文证书
 * </pre>
 * 私钥加密为 PBES2：PBKDF2（PRF hmac-SM3 1.2.156.10197.1.401.2，16字节随机盐，2048次，16字节密钥），
 * 加密方案 SM4-CBC（1.2.156.10197.1.104.2，参数为16字节 IV），PKCS#7 填充；口令按 UTF-8 取字节。
 */
public class PKCS12_SM2
{
	private static final int ITERATIONS = 2048;
	/**
	 * One generator serves every call for salts and IVs.
	 */
	private static final SecureRandom random = new SecureRandom();

	private EncryptedPrivateKeyInfo encryptedPrivateKey;
	private X509Cert cert;
	private SM2PrivateKey privateKey;

	/** DER 或 Base64 文本 */
	public void load(byte[] data) throws PKIException
	{
		try {
			// A DER file begins with the SEQUENCE tag 0x30; anything else is taken as Base64 text.
			byte[] der = data[0] == 0x30 ? data : Base64.decode(data);
			ASN1Sequence seq = ASN1Sequence.getInstance(der);
			// Element 0, the version, is not read; elements 1 and 2 are taken by position.
			this.encryptedPrivateKey = EncryptedPrivateKeyInfo.getInstance(seq.getObjectAt(1));
			// The certificate is re-encoded in DER before X509Cert parses it.
			this.cert = new X509Cert(seq.getObjectAt(2).toASN1Primitive().getEncoded(ASN1Encoding.DER));
		} catch (Exception e) {
			throw new PKIException("SM2 file decode failure", e);
		}
	}

	/** 以口令解开私钥 */
	public void decrypt(String password) throws PKIException
	{
		try {
			PBES2Parameters pbes2 = PBES2Parameters.getInstance(encryptedPrivateKey.getEncryptionAlgorithm().getParameters());
			PBKDF2Params kdf = PBKDF2Params.getInstance(pbes2.getKeyDerivationFunc().getParameters());
			byte[] iv = ASN1OctetString.getInstance(pbes2.getEncryptionScheme().getParameters()).getOctets();
			// Salt and iteration count come from the file rather than the constants, so files made
			// with other counts still open. The key length is always 16 bytes, whatever the file
			// declares.
			byte[] key = deriveKey(password, kdf.getSalt(), kdf.getIterationCount().intValue());
			byte[] plain = sm4(false, key, iv, encryptedPrivateKey.getEncryptedData());
			// The plaintext must be a PrivateKeyInfo whose inner key is an EC private key, and
			// only its scalar is kept. Any exception on this path is reported as a decrypt
			// failure.
			ECPrivateKey ecKey = ECPrivateKey.getInstance(PrivateKeyInfo.getInstance(plain).parsePrivateKey());
			this.privateKey = new SM2PrivateKey(ecKey.getKey());
		} catch (Exception e) {
			throw new PKIException("SM2 file decrypt failure", e);
		}
	}

	public SM2PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public X509Cert[] getPublicCert()
	{
		return new X509Cert[] {cert};
	}

	/** SM2 私钥以口令加密，与证书合成 SM2 密钥文件（DER） */
	public static byte[] CombineSM2Data(X509Cert cert, PrivateKey privateKey, String password) throws PKIException
	{
		// The type check comes first, so other keys fail with a clear message instead of inside
		// the encryption.
		if (!(privateKey instanceof SM2PrivateKey)) {
			throw new PKIException("key is not SM2PrivateKey, SM2PrivateKey expected!");
		}
		try {
			// A fresh 16-byte salt and IV are drawn for every file, so the same key and password
			// never give the same output twice.
			byte[] salt = new byte[16];
			byte[] iv = new byte[16];
			random.nextBytes(salt);
			random.nextBytes(iv);
			// Encrypts the key's getEncoded bytes, which decrypt later parses as a PrivateKeyInfo.
			// With PKCS#7 padding a 144-byte encoding becomes 160 bytes, because a whole block is
			// added when the length is already a multiple of 16.
			byte[] encrypted = sm4(true, deriveKey(password, salt, ITERATIONS), iv, privateKey.getEncoded());
			// Declares a 16-byte key and hmac-SM3, which match what deriveKey uses.
			PBKDF2Params kdf = new PBKDF2Params(salt, ITERATIONS, 16, new AlgorithmIdentifier(GMObjectIdentifiers.hmac_sm3, DERNull.INSTANCE));
			PBES2Parameters pbes2 = new PBES2Parameters(new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, kdf),
					new EncryptionScheme(GMObjectIdentifiers.sms4_cbc, new DEROctetString(iv)));
			ASN1EncodableVector v = new ASN1EncodableVector();
			// The order here (version, encrypted key, certificate) is the order load reads by
			// index.
			v.add(new ASN1Integer(1));
			v.add(new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, pbes2), encrypted));
			v.add(cert.getCertStructure());
			return new DERSequence(v).getEncoded(ASN1Encoding.DER);
		} catch (Exception e) {
			throw new PKIException("SM2 file combine failure", e);
		}
	}

	private static byte[] deriveKey(String password, byte[] salt, int iterations) throws PKIException
	{
		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SM3Digest());
		generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password.toCharArray()), salt, iterations);
		// 128 bits gives the 16-byte SM4 key.
		return ((KeyParameter) generator.generateDerivedParameters(128)).getKey();
	}

	private static byte[] sm4(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws PKIException
	{
		// false selects the software path rather than a native-library session.
		return SM2AndItsCloseSymAlgUtil.crypto(false, encrypt, key, data, new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(iv)));
	}
}
