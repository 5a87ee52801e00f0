/*
 * Checks that JcaAttributeCertificateIssuer compares against a certificate's subject: an issuer
 * built from the certificate matches it, while one built from the certificate's own issuer name
 * does not.
 */
package cfca.sadk.org.bouncycastle.cert.jcajce;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class JcaAttributeCertificateIssuerTest {
    @Test
    public void issuerIsTheCertificatesSubject() throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Principal ca = new X500Principal("CN=Root CA"), owner = new X500Principal("CN=AA,O=Demo");
        // Issuer CN=Root CA, subject CN=AA,O=Demo, signed with the same EC key; notBefore and
        // notAfter are both now.
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(ca, BigInteger.ONE, new Date(), new Date(), owner, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate()));

        JcaAttributeCertificateIssuer issuer = new JcaAttributeCertificateIssuer(new JcaX509CertificateConverter().getCertificate(cert));
        assertTrue(issuer.match(cert));
        // CN=Root CA is only the issuer field, so this must not match.
        assertFalse(new JcaAttributeCertificateIssuer(ca).match(cert));
    }
}
