/*
 * A JCA security provider that maps algorithm names to SM3 digest and SM2/RSA signature
 * implementation classes, with alias entries that send alternate spellings to a canonical name.
 * The constructor hands name, version and info to Provider, then fills the table inside
 * doPrivileged so the put calls run with this code's own permissions.
 */
package cfca.sadk.jcajce.provider;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * SADK的自定义实现
 *
 */
public class SADKProvider extends Provider{

	private static final long serialVersionUID = -8925199306800837527L;

	public static final String PROVIDER_NAME = "SADKProvider";

	/**
	 * This field is not final, but its value is read only when the constructor runs, so later
	 * changes do not alter instances that already exist.
	 */
	public static double PROVIDER_VERSION = 3.2;
	private static String PROVIDER_INFO = "SADK Provider v3.2.2.1 implements digestion with SM3,signature with SM3_SM2 and PKCS7 signature";

	public SADKProvider() {
		super(PROVIDER_NAME, PROVIDER_VERSION, PROVIDER_INFO);

		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				setup();
				return null;
			}
		});
	}

	/**
	 * 安装各种算法、签名机制等
	 */
	private void setup() {
		/*##$$$$$$$$$$ 注册各种消息摘要算法 $$$$$$$$$$##*/
		// digest
		put("MessageDigest.SM3", "cfca.sadk.jcajce.digest.SM3");

		// An alias entry's value must equal a registered Signature name exactly, or lookups
		// through the alias find no class.
		put("Signature.SM3withRAW-Z-SM2", "cfca.sadk.jcajce.signature.SM2SignatureImpl$SM3withRAW_Z_SM2");
		put("Alg.Alias.Signature.SM3WITHRAW-Z-SM2", "SM3withRAW-Z-SM2");

		put("Signature.SM3withOCTECT-Z-SM2", "cfca.sadk.jcajce.signature.SM2SignatureImpl$SM3withOCTET_Z_SM2");
		// Both spellings of SM3withSM2 resolve to the OCTET_Z implementation, not the RAW_Z one.
		put("Alg.Alias.Signature.SM3withSM2", "SM3withOCTECT-Z-SM2");
		put("Alg.Alias.Signature.SM3WITHSM2", "SM3withOCTECT-Z-SM2");

		// These four RSA PKCS7-wrapping signatures have no alias entries, so they resolve only
		// under these exact names.
		put("Signature.SHA1withRSAinPKCS7Wrapping", "cfca.sadk.jcajce.signature.RSASignatureImpl$SHA1withRSAinPKCS7Wrapping");
		put("Signature.SHA256withRSAinPKCS7Wrapping", "cfca.sadk.jcajce.signature.RSASignatureImpl$SHA256withRSAinPKCS7Wrapping");
		put("Signature.SHA512withRSAinPKCS7Wrapping", "cfca.sadk.jcajce.signature.RSASignatureImpl$SHA512withRSAinPKCS7Wrapping");
		put("Signature.MD5withRSAinPKCS7Wrapping", "cfca.sadk.jcajce.signature.RSASignatureImpl$MD5withRSAinPKCS7Wrapping");
	}
}
