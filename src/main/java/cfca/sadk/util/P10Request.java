/*
 * Exposes PKCS#10 certificate request operations by subclassing PKCS10, and each method here
 * forwards its arguments unchanged to the superclass and returns its result. All generation,
 * parsing and verification logic, and any state read by the no-argument getters, lives in PKCS10.
 * Instances can be built with or without a Session, and the request-generating overloads also take
 * key material or a precomputed signature directly.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.pkcs.PKCS10;
import cfca.sadk.lib.crypto.Session;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Declares no fields, so constructing one holds only what PKCS10 holds. Changing any behavior
 * means changing PKCS10, not these one-line overrides.
 */
public class P10Request
        extends PKCS10
{
    public P10Request()
    {
        super();
    }
    
    /**
     * Hands the session to PKCS10. P12FileKit creates its instances this way with its shared,
     * lazily opened session.
     */
    public P10Request(Session session)
    {
        super(session);
    }

    @Override
    public byte[] generatePKCS10Request(Mechanism signatureMechanism, int keySize, Session session) throws PKIException
    {
        return super.generatePKCS10Request(signatureMechanism, keySize, session);
    }

    @Override
    public byte[] generateDoublePKCS10Request(Mechanism signatureMechanism, int keySize, Session session) throws PKIException
    {
        return super.generateDoublePKCS10Request(signatureMechanism, keySize, session);
    }

    @Override
    public byte[] generatePKCS10Request(Mechanism signatureMechanism, X500Name dnname, ASN1Set attributes,
            PublicKey signPublicKey, PrivateKey signPrivateKey)
            throws PKIException
    {
        // The public and private key are forwarded without any check here that they belong to the
        // same pair.
        return super.generatePKCS10Request(signatureMechanism, dnname, attributes, signPublicKey, signPrivateKey);
    }

    @Override
    public byte[] generatePKCS10Request(Mechanism signatureMechanism, X500Name dnname, ASN1Set attributes,
            PublicKey publicKey, byte[] signature)
            throws PKIException
    {
        // Takes an already computed signature instead of a private key, so the signing itself can
        // happen outside this object.
        return super.generatePKCS10Request(signatureMechanism, dnname, attributes, publicKey, signature);
    }

    @Override
    public byte[] generatePKCS10Request(Mechanism signatureMechanism, CertificationRequestInfo certificationRequestInfo,
            byte[] signature)
            throws PKIException
    {
        // Works with generateCertificationRequestInfo and parseCertificationRequestInfoToBytes.
        // Build the info from a DN, attributes and public key, turn it into bytes with the latter,
        // and pass the info plus a signature here to get the request.
        return super.generatePKCS10Request(signatureMechanism, certificationRequestInfo, signature);
    }

    @Override
    public CertificationRequestInfo generateCertificationRequestInfo(X500Name dnname, ASN1Set attributes,
            PublicKey publicKey)
    {
        return super.generateCertificationRequestInfo(dnname, attributes, publicKey);
    }

    @Override
    public byte[] parseCertificationRequestInfoToBytes(CertificationRequestInfo certificationRequestInfo) throws PKIException
    {
        return super.parseCertificationRequestInfoToBytes(certificationRequestInfo);
    }

    @Override
    public PrivateKey getTemporaryPrivateKey()
    {
        return super.getTemporaryPrivateKey();
    }

    @Override
    public PublicKey getTemporaryPublicKey()
    {
        return super.getTemporaryPublicKey();
    }

    @Override
    public PrivateKey getPrivateKey()
    {
        return super.getPrivateKey();
    }

    @Override
    public PublicKey getPublicKey()
    {
        return super.getPublicKey();
    }

    @Override
    public ASN1Set getAttributes()
    {
        return super.getAttributes();
    }


    @Override
    public void load(byte[] certificationRequestData) throws PKIException
    {
        // Accepts the request as raw bytes, while the overload below takes an already parsed
        // CertificationRequest.
        super.load(certificationRequestData);
    }


    @Override
    public void load(CertificationRequest certificationRequest) throws PKIException
    {
        super.load(certificationRequest);
    }

    
    /**
     * 获得密钥长度<br/>
     * @return <b>返回密钥长度</b>
     */
    public int getKeySize()
    {
        return super.getKeySize();
    }

    public String getSubjectFromP10Request(byte[] base64P10RequestData) throws PKIException
    {
        return super.getSubjectFromP10Request(base64P10RequestData);
    }

    public String getSignatureAlgorithmFromP10Request(byte[] base64P10RequestData) throws PKIException
    {
        return super.getSignatureAlgorithmFromP10Request(base64P10RequestData);
    }

    public String getSubject()
    {
        return super.getSubject();
    }

    public String getSignatureAlgorithm()
    {
        return super.getSignatureAlgorithm();
    }

    public byte[] getSignature()
    {
        return super.getSignature();
    }

    public int getCertReqType()
    {
        return super.getCertReqType();
    }

    public byte[] getSignatureFromP10Request(byte[] base64P10RequestData) throws PKIException
    {
        return super.getSignatureFromP10Request(base64P10RequestData);
    }

    /**
     * Can throw PKIException rather than return false, so callers must handle both outcomes.
     */
    public boolean isP10RequestSignatureValid(byte[] base64P10RequestData) throws PKIException
    {
        return super.isP10RequestSignatureValid(base64P10RequestData);
    }

    public boolean getP10RequestVerifyState()
    {
        return super.getP10RequestVerifyState();
    }

    /**
     * Converts a SubjectPublicKeyInfo into a JCA PublicKey through the superclass, for example
     * from a loaded request's info.
     */
    public PublicKey getPubKeyFromSubPubKeyInfo(SubjectPublicKeyInfo subjectPublicKeyInfo) throws PKIException
    {
        return super.getPubKeyFromSubPubKeyInfo(subjectPublicKeyInfo);
    }

    public byte[] getTemporaryPublicKeyDataFromAttributes(ASN1Set attributes) throws PKIException
    {
        return super.getTemporaryPublicKeyDataFromAttributes(attributes);
    }

}
