/*
 * Builds and signs a DER-encoded X.509 v3 certificate. Each setter checks its argument, keeps a
 * copy in a field and also writes the ASN.1 form into a BouncyCastle V3TBSCertificateGenerator, so
 * the TBS structure fills in as the setters are called. generateX509Cert first checks that issuer,
 * subject, public key, signature algorithm, serial number and both validity dates are set.
 * generateSignature then encodes the TBS part and signs it through a Session supplied by the
 * caller. Last, constructCertificate wraps the TBS, the algorithm and the signature into the outer
 * sequence. Setters may run in any order, but every required one must come before
 * generateX509Cert.
 */
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.lib.crypto.Session;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import cfca.sadk.system.Mechanisms;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class X509CertGenerator
{
  /**
   * The sign mechanism is resolved from the algorithm name in setSignatureAlg and passed to
   * Session.sign; sigAlg holds the matching identifier, which is written both into the TBS and
   * into the outer certificate.
   */
  private Mechanism		  			mechanism = 	null;
  private V3TBSCertificateGenerator	tbsCertGen = 	null;
  private AlgorithmIdentifier		sigAlg = 		null;
  /**
   * The subject and issuer strings are kept so that generateX509Cert can check they were set; the
   * encoded names live in tbsCertGen.
   */
  private String 						subject =		null;
  private String						issuer =		null;
  private BigInteger  				serialNumber = 	null;
  private Date						notBefore = 	null;
  private Date 						notAfter =		null;
  private PublicKey					pubKey = 		null;
  /**
   * signature and tbsCert are filled by generateSignature and read by constructCertificate, so
   * they reflect the latest generateX509Cert call.
   */
  private DERBitString				signature = 	null;
  private TBSCertificate 	  			tbsCert = 		null;
  /**
   * Holds extensions keyed by their OID, so adding a second extension with the same OID replaces
   * the first.
   */
  private Hashtable					extensionSet = 	null;

  public X509CertGenerator(){
    this.tbsCertGen = new V3TBSCertificateGenerator();
    this.extensionSet = new Hashtable();
  }

  public void setSerialNumber(String serialNumber) throws PKIException
  {
    if (serialNumber == null)
      throw new PKIException(PKIException.SN_NULL, PKIException.SN_NULL_DES);
    // The string is parsed as hexadecimal, so "1A" gives serial 26. A string with non-hex
    // characters makes BigInteger throw NumberFormatException rather than PKIException.
    this.serialNumber = new BigInteger(serialNumber, 16);
    this.tbsCertGen.setSerialNumber(new ASN1Integer(this.serialNumber));
  }

  public void setSerialNumber(BigInteger serialNumber) throws PKIException
  {
    if (serialNumber == null)
      throw new PKIException(PKIException.SN_NULL, PKIException.SN_NULL_DES);
    this.serialNumber = serialNumber;
    this.tbsCertGen.setSerialNumber(new ASN1Integer(serialNumber));
  }

  public void setSubject(String subjectDN) throws PKIException
  {
    // trim() is used only for the emptiness test: "   " is rejected, while the stored and encoded
    // name keep any surrounding spaces.
    if ((subjectDN == null) || (subjectDN.trim().length() == 0))
      throw new PKIException(PKIException.SUBJECT_NULL, PKIException.SUBJECT_NULL_DES);
    this.subject = subjectDN;
    // The one-argument X500Name constructor parses with BouncyCastle's default style; the overload
    // below lets the caller choose the style that maps attribute names to OIDs.
    this.tbsCertGen.setSubject(new X500Name(subjectDN));
  }

  public void setSubject(X500NameStyle style, String subjectDN) throws PKIException
  {
	  if (style == null)
	      throw new PKIException("style is null");
    if ((subjectDN == null) || (subjectDN.trim().length() == 0))
      throw new PKIException(PKIException.SUBJECT_NULL, PKIException.SUBJECT_NULL_DES);
    this.subject = subjectDN;
    this.tbsCertGen.setSubject(new X500Name(style, subjectDN));
  }
  
  public void setIssuer(String issuerDN) throws PKIException
  {
    if ((issuerDN == null) || (issuerDN.trim().length() == 0))
      throw new PKIException(PKIException.ISSUER_NULL, PKIException.ISSUER_NULL_DES);
    this.issuer = issuerDN;
    this.tbsCertGen.setIssuer(new X500Name(issuerDN));
  }

  public void setIssuer(X500NameStyle style, String issuerDN) throws PKIException
  {
	  if (style == null)
	      throw new PKIException("style is null");
    if ((issuerDN == null) || (issuerDN.trim().length() == 0))
      throw new PKIException(PKIException.ISSUER_NULL, PKIException.ISSUER_NULL_DES);
    this.issuer = issuerDN;
    this.tbsCertGen.setIssuer(new X500Name(style, issuerDN));
  }

  public void setNotBefore(Date notBefore)
    throws PKIException
  {
    if (notBefore == null)
      throw new PKIException(PKIException.NOT_BEFORE_NULL, 
        PKIException.NOT_BEFORE_NULL_DES);
    this.notBefore = notBefore;
    this.tbsCertGen.setStartDate(new Time(notBefore));
  }

  public void setNotAfter(Date notAfter)
    throws PKIException
  {
    if (notAfter == null)
      throw new PKIException(PKIException.NOT_AFTER_NULL, 
        PKIException.NOT_AFTER_NULL_DES);
    this.notAfter = notAfter;
    this.tbsCertGen.setEndDate(new Time(notAfter));
  }

  public void setPublicKey(PublicKey publicKey)
    throws PKIException
  {
    if (publicKey == null)
      throw new PKIException(PKIException.PUB_KEY_NULL,
        PKIException.PUB_KEY_NULL_DES);
    this.pubKey = publicKey;
    SubjectPublicKeyInfo spki = null;
    try {
      // The key's encoded form is parsed as a SubjectPublicKeyInfo. Any parse failure becomes a
      // PKIException, with the cause attached.
      spki = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
    } catch (Exception ex) {
      throw new PKIException(new StringBuffer().append(PKIException.PARSER).append(PKIException.KEY_SPKI).toString(), 
        PKIException.KEY_SPKI_DES, ex);
    }
    this.tbsCertGen.setSubjectPublicKeyInfo(spki);
  }

  public void setSignatureAlg(String signatureAlgorithm)
    throws PKIException
  {
    if (signatureAlgorithm == null)
      throw new PKIException(PKIException.SIG_ALG_NULL, 
        PKIException.SIG_ALG_NULL_DES);
    // The name must resolve through Mechanisms.signMechanismFrom; a null result means the
    // algorithm is unsupported, and the name is appended to the error text.
    this.mechanism = Mechanisms.signMechanismFrom(signatureAlgorithm);
    if (this.mechanism == null) {
      throw new PKIException(PKIException.NONSUPPORT_SIGALG, 
        new StringBuffer().append(PKIException.NONSUPPORT_SIGALG_DES).append(": ").append(signatureAlgorithm).toString());
    }
    ASN1ObjectIdentifier oid = Mechanism.getObjectIdentifier(signatureAlgorithm);
    // The algorithm parameters are set to DERNull whatever the algorithm is.
    this.sigAlg = new AlgorithmIdentifier(oid, DERNull.INSTANCE);
    this.tbsCertGen.setSignature(this.sigAlg);
  }

  public void setIssuerUniqueID(byte[] issuerUniqueID)
  {
    // A null array is ignored and leaves any earlier unique ID in place; the same holds for the
    // subject unique ID below.
    if (issuerUniqueID != null)
      this.tbsCertGen.setIssuerUniqueID(new DERBitString(issuerUniqueID));
  }

  public void setSubjectUniqueID(byte[] subjectUniqueID)
  {
    if (subjectUniqueID != null)
      this.tbsCertGen.setSubjectUniqueID(new DERBitString(subjectUniqueID));
  }

  public void addExtension(Extension extension) 
    throws PKIException
  {
    // A null extension fails here with NullPointerException before anything is stored.
    ASN1ObjectIdentifier derOID = extension.getExtnId();
    this.extensionSet.put(derOID, extension);
  }

  private Extensions generateExtensions()
  {
    if (this.extensionSet != null) {
      // Hashtable iteration order is not insertion order, so the extensions are encoded in
      // whatever order the table yields them.
      Iterator itor = this.extensionSet.entrySet().iterator();
      Vector v = new Vector();
      while (itor.hasNext()) {
        Map.Entry entry = (Map.Entry)itor.next();
        v.add(entry.getValue());
      }
      Extension[] extensionArray = new Extension[v.size()];
      v.toArray(extensionArray);
      return new Extensions(extensionArray);
    }return null;
  }

  public byte[] generateX509Cert(PrivateKey privateKey, Session session)
    throws PKIException
  {
    // The issuer is checked first, so when several fields are missing the error reports the
    // issuer.
    if ((this.issuer == null) || (this.issuer.trim().length() == 0))
      throw new PKIException(PKIException.ISSUER_NULL, 
        PKIException.ISSUER_NULL_DES);
    if ((this.subject == null) || (this.subject.trim().length() == 0))
      throw new PKIException(PKIException.SUBJECT_NULL, 
        PKIException.SUBJECT_NULL_DES);
    if (this.pubKey == null)
      throw new PKIException(PKIException.PUB_KEY_NULL, 
        PKIException.PUB_KEY_NULL_DES);
    if (this.sigAlg == null)
      throw new PKIException(PKIException.SIG_ALG_NULL, 
        PKIException.SIG_ALG_NULL_DES);
    if (this.serialNumber == null)
      throw new PKIException(PKIException.SN_NULL, 
        PKIException.SN_NULL_DES);
    if (this.notBefore == null)
      throw new PKIException(PKIException.NOT_BEFORE_NULL, 
        PKIException.NOT_BEFORE_NULL_DES);
    if (this.notAfter == null) {
      throw new PKIException(PKIException.NOT_AFTER_NULL, 
        PKIException.NOT_AFTER_NULL_DES);
    }
    // Signing must come first, because it produces tbsCert and signature, which
    // constructCertificate reads. Each call rebuilds the TBS from the generator's current state,
    // so setters called between two calls take effect.
    generateSignature(privateKey, session);
    return constructCertificate();
  }
  
  private void generateSignature(PrivateKey privateKey, Session session)
	    throws PKIException
	  {
	    // Extensions are set only when at least one was added, so with none the TBS carries no
	    // extensions field. They must be set before generateTBSCertificate or they would be
	    // missing from the signed bytes.
	    if (this.extensionSet.size() > 0) {
	      this.tbsCertGen.setExtensions(generateExtensions());
	    }

	    this.tbsCert = this.tbsCertGen.generateTBSCertificate();
	    byte[] bTBSCert = null;
	    try {
	      // The signature covers the DER bytes of this TBS object, which is the same object
	      // embedded in the final certificate.
	      bTBSCert = ASN1Parser.parseDERObj2Bytes(this.tbsCert);
	    } catch (Exception ex) {
	      throw new PKIException(PKIException.TBSCERT_BYTES, 
	        PKIException.TBSCERT_BYTES_DES, ex);
	    }
	    byte[] signatureData = null;
	    try {
	      signatureData = session.sign(this.mechanism, privateKey, bTBSCert);
	    }catch (Exception ex) {
	      throw new PKIException(PKIException.SIGN, 
	        PKIException.SIGN_DES, ex);
	    }
	    // The raw signature bytes become a BIT STRING with zero unused bits.
	    this.signature = new DERBitString(signatureData);
	  }

  private byte[] constructCertificate()
    throws PKIException
  {
    // The order is fixed by the X.509 Certificate SEQUENCE: tbsCertificate, then
    // signatureAlgorithm, then signatureValue. The same sigAlg appears here as inside the TBS.
    ASN1EncodableVector v = new ASN1EncodableVector();
    v.add(this.tbsCert);
    v.add(this.sigAlg);
    v.add(this.signature);
    DERSequence derSeq = new DERSequence(v);
    byte[] certData = null;
    try {
      certData = ASN1Parser.parseDERObj2Bytes(derSeq);
    } catch (Exception ex) {
      throw new PKIException(PKIException.CERT_BYTES, 
        PKIException.CERT_BYTES_DES, ex);
    }
    return certData;
  }
}
