/*
 * Reads and writes password-protected PFX files through the JDK PKCS12 KeyStore. load only checks
 * the structure and keeps the DER. decrypt must follow it, and fills the private key and
 * certificate array from the first alias that holds a private key. generatePfxData stands apart
 * and returns a one-entry PFX in DER, not Base64.
 */
package cfca.sadk.asn1.pkcs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

import org.bouncycastle.asn1.pkcs.Pfx;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

/**
 * RSA 密钥的 PKCS#12（PFX）文件：私钥与证书，由 JDK 的 PKCS12 KeyStore 以口令加密与解开。
 */
public class PKCS12
{
	private static final String ALIAS = "key";

	private byte[] pfxData;
	private PrivateKey privateKey;
	private X509Cert[] certs;

	/** DER 或 Base64 文本 */
	public void load(byte[] data) throws PKIException
	{
		try {
			byte[] der = data[0] == 0x30 ? data : Base64.decode(data);
			// Parsed only to reject malformed input early; the DER itself is what decrypt hands to
			// the KeyStore.
			Pfx.getInstance(der);
			this.pfxData = der;
		} catch (Exception e) {
			throw new PKIException("PFX decode failure", e);
		}
	}

	/** 以口令解开私钥与证书链 */
	public void decrypt(char[] password) throws PKIException
	{
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			// The same password opens the store and each key entry. A failure at either point is
			// reported as a decrypt failure.
			store.load(new ByteArrayInputStream(pfxData), password);
			Enumeration<String> aliases = store.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Key key = store.getKey(alias, password);
				if (key instanceof PrivateKey) {
					Certificate[] chain = store.getCertificateChain(alias);
					// A missing chain gives an empty array, not null.
					X509Cert[] certs = new X509Cert[chain == null ? 0 : chain.length];
					for (int i = 0; i < certs.length; i++) {
						certs[i] = new X509Cert(chain[i].getEncoded());
					}
					this.privateKey = (PrivateKey) key;
					this.certs = certs;
					return;
				}
			}
		} catch (Exception e) {
			throw new PKIException("PFX decrypt failure", e);
		}
		// Reached when no alias holds a private key.
		throw new PKIException("PFX holds no private key");
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public X509Cert[] getCerts()
	{
		return certs;
	}

	/** 私钥与证书合成 PFX（DER） */
	public static byte[] generatePfxData(X509Cert cert, PrivateKey privateKey, String password) throws PKIException
	{
		try {
			Certificate jdkCert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
			KeyStore store = KeyStore.getInstance("PKCS12");
			// A KeyStore must be loaded before use; null input creates an empty store.
			store.load(null, null);
			// The single entry is stored under the fixed alias, with the same password as the
			// store.
			store.setKeyEntry(ALIAS, privateKey, password.toCharArray(), new Certificate[] {jdkCert});
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			store.store(out, password.toCharArray());
			return out.toByteArray();
		} catch (Exception e) {
			throw new PKIException("PFX generate failure", e);
		}
	}
}
