/*
 * Runs a full demonstration. It opens a crypto session and makes password-protected SM2 and RSA
 * key files. Through issue, each key's PKCS#10 request becomes a certificate, and key and
 * certificate are combined into an .sm2 file and a .pfx file in a temporary directory. Both files
 * then go to Castle, which signs, verifies, seals and opens data. The static session is set in
 * main and shared by issue, so issue works only after main's first two lines have run. The SM2
 * certificate also serves as the envelope's recipient, so the SM2 key loaded into Castle can open
 * the envelope.
 */
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.util.Base64;
import cfca.sadk.util.KeyUtil;
import cfca.sadk.util.P10Request;
import cfca.sadk.util.P12FileKit;
import cfca.sadk.x509.certificate.X509CertGenerator;
import com.lorvatix.toolkit.Castle;

/**
 * Makes an SM2 and an RSA key file, has a throwaway CA issue each key a certificate, loads both
 * into Castle, signs and verifies a message, and makes and opens an envelope.
 */
public class Example
{
	/**
	 * Set once in main and read by issue; it stays null until main runs.
	 */
	static Session session;

	public static void main(String[] args) throws Exception
	{
		// Initialization and openSession use the same library name; every later call that takes
		// session depends on this pair.
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		session = JCrypto.getInstance().openSession("JSOFT_LIB");
		String password = "123456";
		// Nothing in this code deletes the directory or the files written into it.
		Path dir = Files.createTempDirectory("security-example");

		// Key files, each with a placeholder certificate; the CA issues the real ones from their requests.
		String sm2File = P12FileKit.SM2GenerateKeyPair(256, password);
		String rsaFile = P12FileKit.RSAGenerateKeyPair(2048, password);
		// issue takes only the public key from the request; the subject given here, not the
		// request's, goes into the certificate.
		String sm2Cert = issue(P12FileKit.SM2GenerateP10(sm2File, password), "CN=SM2 User,C=CN", "SM2", "sm3WithSM2Encryption");
		String rsaCert = issue(P12FileKit.RSAGenerateP10(rsaFile, password), "CN=RSA User,C=CN", "RSA", "sha256WithRSAEncryption");
		// The SM2 combine result is written as ASCII text, while the RSA result is Base64-decoded
		// to binary before writing.
		Path sm2Path = Files.write(dir.resolve("user.sm2"), P12FileKit.SM2CombineP12(sm2File, sm2Cert, password).getBytes(StandardCharsets.US_ASCII));
		Path pfxPath = Files.write(dir.resolve("user.pfx"), Base64.decode(P12FileKit.RSACombineP12(rsaFile, rsaCert, password)));
		System.out.println("key files: " + sm2Path + ", " + pfxPath);

		Castle castle = new Castle();
		// The RSA .pfx path comes first and the SM2 file second, each followed by its password.
		castle.initCertAppContext(pfxPath.toString(), password, sm2Path.toString(), password);
		String signed = castle.signData("hello, Castle");
		System.out.println("signed: " + signed);
		System.out.println("verified: " + castle.verifySignedData(signed));

		// The recipient is the SM2 certificate in DER form, decoded from issue's Base64 result,
		// and the content cipher is SM4 in CBC mode.
		String envelope = castle.generateEnvelope("a secret for the SM2 key", "SM4/CBC/PKCS7Padding", Base64.decode(sm2Cert));
		System.out.println("envelope: " + envelope);
		System.out.println("opened: " + castle.decodeEnvelope(envelope));
	}

	/** A throwaway CA of the key's type issues a certificate for the request's key, with its subject key identifier. */
	static String issue(String p10, String subject, String keyType, String signatureAlg) throws Exception
	{
		P10Request request = new P10Request(session);
		request.load(p10.getBytes(StandardCharsets.US_ASCII));
		PublicKey publicKey = request.getPublicKey();
		// A fresh CA key pair is made on every call and dropped afterwards, so the two
		// certificates have unrelated issuer keys.
		KeyPair ca = KeyUtil.generateKeyPair(new Mechanism(keyType), 2048, session);

		X509CertGenerator generator = new X509CertGenerator();
		generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		generator.setIssuer("CN=Example " + keyType + " CA,C=CN");
		generator.setSubject(subject);
		generator.setNotBefore(new Date());
		// Valid for 365 days: 365 × 86,400,000 ms = 31,536,000,000 ms, computed in long because it
		// exceeds the int range.
		generator.setNotAfter(new Date(System.currentTimeMillis() + 365L * 86400000L));
		generator.setPublicKey(publicKey);
		generator.setSignatureAlg(signatureAlg);
		// The subject key identifier is derived from the request's public key encoding and the
		// extension is marked non-critical.
		SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
		generator.addExtension(new Extension(Extension.subjectKeyIdentifier, false,
				new BcX509ExtensionUtils().createSubjectKeyIdentifier(keyInfo).getEncoded()));
		// Signs with the CA private key and returns the DER certificate as Base64.
		return Base64.toBase64String(generator.generateX509Cert(ca.getPrivate(), session));
	}
}
