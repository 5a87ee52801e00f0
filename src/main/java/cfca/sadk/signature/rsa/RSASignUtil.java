/*
 * Builds a JCA algorithm name from the digest name and lets the standard Signature class hash and
 * check the data in a single pass.
 */
package cfca.sadk.signature.rsa;

import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import cfca.sadk.algorithm.common.PKIException;

/**
 * RSA 签名验证：摘要算法名（SHA1、SHA256、SHA512、MD5）加 PKCS#1 v1.5 签名。
 */
public final class RSASignUtil
{
	private RSASignUtil()
	{
	}

	/** 签名不符（含格式错误的签名）返回 false */
	public static boolean verifySign(String digestName, PublicKey publicKey, byte[] data, byte[] signature)
			throws PKIException
	{
		try {
			// For example, "SHA256" becomes "SHA256withRSA"; an unknown digest name fails here and
			// is reported as PKIException, not as false.
			Signature verifier = Signature.getInstance(digestName + "withRSA");
			verifier.initVerify(publicKey);
			verifier.update(data);
			return verifier.verify(signature);
		} catch (SignatureException e) {
			return false;
		} catch (Exception e) {
			throw new PKIException("RSA verify failure: " + digestName, e);
		}
	}
}
