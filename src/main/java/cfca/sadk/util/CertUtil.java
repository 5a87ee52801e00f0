/*
 * Decides a certificate's type only from the class of the public key that X509Cert builds, and
 * that class is SM2PublicKey only for sm2p256v1 keys.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * 证书的类型判断。
 */
public final class CertUtil
{
	private CertUtil()
	{
	}

	/** 证书公钥为 SM2 公钥 */
	public static boolean isSM2Cert(X509Cert cert) throws PKIException
	{
		return cert.getPublicKey() instanceof SM2PublicKey;
	}
}
