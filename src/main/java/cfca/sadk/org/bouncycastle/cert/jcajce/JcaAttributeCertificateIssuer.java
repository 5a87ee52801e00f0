/*
 * Wraps a JCA certificate or principal as an attribute-certificate issuer by parsing the
 * principal's DER encoding into an X500Name, and offers a console check that prints a base-class
 * instance, this subclass and their clones for the same name.
 */
package cfca.sadk.org.bouncycastle.cert.jcajce;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.AttributeCertificateIssuer;

import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class JcaAttributeCertificateIssuer extends AttributeCertificateIssuer {
    /**
     * Takes the certificate's subject, not its issuer field, because the given certificate is the
     * issuing party's own certificate.
     */
    public JcaAttributeCertificateIssuer(X509Certificate issuerCert) {
        this(issuerCert.getSubjectX500Principal());
    }

    public JcaAttributeCertificateIssuer(X500Principal issuerDN) {
        // Builds the name from the DER bytes rather than the principal's string form.
        super(X500Name.getInstance(issuerDN.getEncoded()));
    }
    public Object clone() {
        return super.clone();
    }
    /**
     * Prints to standard error for visual comparison only; it asserts and returns nothing.
     */
    public static void test(String [] args){
        X500Principal principal = new X500Principal("cn=demo");
        AttributeCertificateIssuer aci = new AttributeCertificateIssuer(X500Name.getInstance(principal.getEncoded()));
        System.err.println(aci);
        System.err.println(aci.clone());
        JcaAttributeCertificateIssuer jaci = new JcaAttributeCertificateIssuer(principal);
        System.err.println(jaci);
        System.err.println(jaci.clone());
    }
}
