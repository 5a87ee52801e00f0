/*
 * Builds and reads PKCS#12 key containers for SM2 and RSA. A Generate method creates a key pair,
 * wraps it in a self-signed certificate and packages certificate plus private key under a password
 * as Base64. A Combine method decrypts an existing container, takes its private key and repackages
 * it with a supplied certificate, either as Base64 or written to a file. The P10 methods decrypt a
 * container and sign a PKCS#10 request with its key pair under a fixed DN. Methods that need a
 * Session share one static instance opened lazily by session(), and failures from lower calls are
 * rewrapped into PKIException with step-specific messages.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.pkcs.PKCS12;
import cfca.sadk.asn1.pkcs.PKCS12_SM2;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.system.FileHelper;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.sadk.x509.certificate.X509CertGenerator;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

/**
 * 基于P<sub>12</sub>规范，提供以下功能:<br/>
 * 1.生产RSA密钥P<sub>12</sub>文件,原理为密钥对+自签名证书+保护密码合成<br/>
 * 2.生产SM2密钥P<sub>12</sub>文件,原理为密钥对+自签名证书+保护密码合成<br/>
 * 3.基于RSA密钥P<sub>12</sub>文件进行合成<br/>
 * 4.基于SM2密钥P<sub>12</sub>文件进行合成<br/>
 * 5.获取RSA P10请求<br/>
 * 6.获取SM2 P10请求<br/>
 */
public final class P12FileKit
{
    /**
     * Holds the single session used by every method that needs one. It is volatile so a reference
     * written inside the lock in session() is visible to threads taking the unlocked first check.
     * It is package-private, so other classes in cfca.sadk.util can read or replace it.
     */
    static volatile Session session = null;
    
    
    /**
     * 禁止构造.
     */
    private P12FileKit()
    {
    }
    
    /**
     * SM2 生成P<sub>12</sub>文件
     * @param passWord 保护密码
     * @return Base64的密钥P<sub>12</sub>文件
     */
    public static final String SM2GenerateKeyPair(int bitLength, String passWord) throws PKIException
    {
        // The session is obtained first, so a device that fails to open raises PKIException before
        // any key work starts.
        Session session = session();
        
        KeyPair keypair = null;
        // P<sub>12</sub>中,SM2密钥对长度默认为256,所以这里设置的比特长度值无效
        try
        {
            // For example, SM2GenerateKeyPair(1024, pw) still produces a 256-bit SM2 key.
            keypair = KeyUtil.generateKeyPair(new Mechanism("SM2"), 256, session);
        }
        catch (PKIException e)
        {
            throw new PKIException("SM2 KeyPair generate failure:", e);
        }
        
        X509Cert cert = null;
        
        try
        {
            // The certificate is signed by the new key itself, with serial 1, the fixed test DN
            // and issue time as validity, as set in signedMyselfCert.
            cert = signedMyselfCert(session, keypair, "SM2");
        }
        catch (Exception e)
        {
            throw new PKIException("SM2 KeyPair signed myself failure", e);
        }
        
        byte[] SM2Bytes = null;
        
        try
        {
            // Only the private key goes in directly. The public key reaches the container through
            // the certificate.
            SM2Bytes = SM2CombineP12Data(cert, keypair.getPrivate(), passWord);
        }
        catch (Exception e)
        {
            throw new PKIException("SM2 KeyPair failure", e);
        }
        
        return Base64.toBase64String(SM2Bytes);
    }

    /**
     * SM2 生成P10
     * @param base64EncryptedKeyData 保存密钥的base64编码字符窜
     * @param password 保护密码
     * @return SM2的P10
     */
    public static final String SM2GenerateP10(String base64EncryptedKeyData, String password) throws PKIException
    {
        // Both inputs are checked before session() is called, so invalid input fails without
        // initializing the crypto device.
        if (base64EncryptedKeyData == null)
        {
            throw new PKIException("SM2 P10 base64EncryptedKeyData should not be null");
        }
        if (password == null)
        {
            throw new PKIException("SM2 P10 password should not be null");
        }
        
        Session session = session();
        // 载入P<sub>12</sub>文件
        PKCS12_SM2 p12 = null;
        try
        {
            p12 = new PKCS12_SM2();
            
            // getBytes uses the platform default charset, and Base64 text is ASCII, so any
            // ASCII-compatible default yields the same bytes.
            p12.load(base64EncryptedKeyData.getBytes());
            
            // decrypt must follow load. The SM2 container takes the password as a String, while
            // the RSA PKCS12 path passes a char array.
            p12.decrypt(password);
        }
        catch (Exception e)
        {
            throw new PKIException("SM2 P10 loading failure ", e);
        }
        
        PrivateKey priKey = p12.getPrivateKey();
        try
        {
            priKey = p12.getPrivateKey();
        }
        catch (Exception e)
        {
            throw new PKIException("SM2 P10 Fatched PrivateKey failure", e);
        }
        
        PublicKey pubKey = null;
        try
        {
            // The public key comes from the first certificate in the container. An empty or null
            // array throws inside the try and surfaces as the PublicKey failure.
            pubKey = (p12.getPublicCert()[0]).getPublicKey();
        }
        catch (Exception e)
        {
            throw new PKIException("SM2 P10 Fatched PublicKey failure", e);
        }
        // P10的DN
        X500Name dnname = new X500Name("CN=certRequisition,O=ExampleOrg SM2 AGENT,C=CN");
        // 签名算法: SM3withSM2
        Mechanism signatureMechanism = new Mechanism("sm3WithSM2Encryption");
        
        // Uses the same shared session that signs the request below.
        P10Request p10R = new P10Request(session);
        byte[] base64p10 = null;
        try
        {
            // This six-argument overload is inherited from PKCS10. Passing null for attributes
            // means the request carries no attribute set from this caller.
            base64p10 = p10R.generatePKCS10Request(signatureMechanism, dnname, null, pubKey, priKey, session);
        }
        catch (PKIException e)
        {
            throw new PKIException("SM2 P10 Generated PKCS10 failure ", e);
        }
        
        // The request bytes become a String in the platform default charset.
        return new String(base64p10);
    }
    
    /**
     * SM2合成P<sub>12</sub>文件
     * @param encryptedKeyData 保存密钥的base64编码字符窜
     * @param x509Cert 保存证书的base64编码字符窜
     * @param passWord 保护密码
     * @return Base64的密钥P<sub>12</sub>文件字符窜
     */
    public static final String SM2CombineP12(String encryptedKeyData, String x509Cert, String passWord)
            throws PKIException
    {
        // 载入P<sub>12</sub>文件
        PKCS12_SM2 p12 = null;
        try
        {
            p12 = new PKCS12_SM2();
            
            // No null checks come before this. A null encryptedKeyData or passWord throws inside
            // the try and is reported as a loading failure.
            p12.load(encryptedKeyData.getBytes());
            
            p12.decrypt(passWord);
        }
        
        catch (Exception e)
        {
            throw new PKIException("SM2 Combine loading failure ", e);
        }
        
        PrivateKey priKey = p12.getPrivateKey();
        try
        {
            priKey = p12.getPrivateKey();
        }
        catch (Exception e)
        {
            throw new PKIException("SM2 Combine Fatched PrivateKey failure", e);
        }
        
        X509Cert cert = null;
        try
        {
            // Only PKIException is wrapped here, so a null x509Cert escapes as a
            // NullPointerException.
            cert = new X509Cert(x509Cert.getBytes());
        }
        catch (PKIException e)
        {
            throw new PKIException("SM2 Combine Fatched X509Cert failure", e);
        }
        byte[] data = null;
        
        try
        {
            // The same passWord that unlocked the input container also protects the new one.
            data = SM2CombineP12Data(cert, priKey, passWord);
        }
        catch (Exception e)
        {
            throw new PKIException("SM2 Combine failure", e);
        }
        
        return Base64.toBase64String(data);
    }
    
    /**
     * SM2合成P<sub>12</sub>文件并直接存储
     * @param x509Cert 证书
     * @param priKey 私钥
     * @param passWord 保护密码
     * @param fileName 文件路径
     * @return P<sub>12</sub>文件的路径
     */
    public static String SM2CombineP12File(X509Cert x509Cert, PrivateKey priKey, String passWord, String fileName)
            throws PKIException
    {
        // fileName is checked before the container is built, so a null path fails without
        // combining anything.
        if (fileName == null)
        {
            throw new PKIException("SM2File fileName should not be null");
        }
        // Failures from combining propagate unwrapped, as the PKIException thrown by
        // CombineSM2Data.
        byte[] encoding = SM2CombineP12Data(x509Cert, priKey, passWord);
        
        try
        {
            // Only IOException is wrapped. Other runtime errors from the write propagate as they
            // are.
            FileHelper.write(fileName, encoding);
        }
        catch (IOException e)
        {
            throw new PKIException("SM2File write failure with IOException", e);
        }
        
        return fileName;
    }
    
    /**
     * 合成P<sub>12</sub>文件
     * @param x509Cert 证书
     * @param priKey 私钥
     * @param passWord 保护密码
     * @return P<sub>12</sub>文件的字节流
     */
    public static byte[] SM2CombineP12Data(X509Cert x509Cert, PrivateKey priKey, String passWord) throws PKIException
    {
        // Needs no session, unlike the Generate and P10 methods.
        return PKCS12_SM2.CombineSM2Data(x509Cert, priKey, passWord);
    }
    
    //////////////////// RSA ////////////////////////
    
    /**
     * RSA 生成P<sub>12</sub>文件
     * @param passWord 保护密码
     * @return Base64的密钥P<sub>12</sub>文件
     */
    public static final String RSAGenerateKeyPair(int bitLength, String passWord) throws PKIException
    {
        // The session is opened before bitLength is validated, so a rejected length still
        // initializes the shared session on first use.
        Session session = session();
        // Only 1024 and 2048 are accepted. For example, 4096 fails with "PFX KeyPair Invalid
        // bitLength=4096".
        if (bitLength != 1024 && bitLength != 2048)
        {
            throw new PKIException("PFX KeyPair Invalid bitLength=" + bitLength);
        }
        // 生成RSA密钥对
        KeyPair keypair = null;
        try
        {
            keypair = KeyUtil.generateKeyPair(new Mechanism("RSA"), bitLength, session);
        }
        catch (PKIException e)
        {
            throw new PKIException("PFX KeyPair generate failure:", e);
        }
        X509Cert cert = null;
        // Uses the same self-signing path as SM2, and signedMyselfCert picks
        // sha256WithRSAEncryption because keyType is "RSA".
        try
        {
            // 生成自签名证书
            cert = signedMyselfCert(session, keypair, "RSA");
        }
        catch (Exception e)
        {
            throw new PKIException("PFX KeyPair signed myself failure", e);
        }
        byte[] pfxBytes = null;
        try
        {
            // 生成P12
            pfxBytes = RSACombineP12Data(cert, keypair.getPrivate(), passWord);
        }
        catch (Exception e)
        {
            throw new PKIException("PFX KeyPair failure", e);
        }
        return Base64.toBase64String(pfxBytes);
    }
    
    /**
     * RSA 生成P10
     * @param encryptedKeyData 保存密钥的base64编码字符窜
     * @param password 保护密码
     * @return RSA的P10
     */
    public static final String RSAGenerateP10(String encryptedKeyData, String password) throws PKIException
    {
        if (encryptedKeyData == null)
        {
            throw new PKIException("PFX P10 base64EncryptedKeyData should not be null");
        }
        if (password == null)
        {
            throw new PKIException("PFX P10 password should not be null");
        }
        
        Session session = session();
        PKCS12 p12 = null;
        try
        {
            p12 = new PKCS12();
            p12.load(encryptedKeyData.getBytes());
            // The RSA container takes the password as a char array. A null password is rejected
            // earlier, so toCharArray cannot fail here.
            p12.decrypt(password.toCharArray());
        }
        catch (Exception e)
        {
            throw new PKIException("PFX P10 loading failure ", e);
        }
        PrivateKey priKey = p12.getPrivateKey();
        try
        {
            priKey = p12.getPrivateKey();
        }
        catch (Exception e)
        {
            throw new PKIException("PFX P10 Fatched PrivateKey failure", e);
        }
        PublicKey pubKey = null;
        try
        {
            // The public key comes from getCerts, not getPublicCert as in the SM2 path, and again
            // from the first entry only.
            pubKey = (p12.getCerts()[0]).getPublicKey();
        }
        catch (Exception e)
        {
            throw new PKIException("PFX P10 Fatched PublicKey failure", e);
        }
        
        X500Name dnname = new X500Name("CN=certRequisition,O=ExampleOrg RSA AGENT,C=CN");
        // SHA-256 with RSA is used whatever the key length, 1024 or 2048.
        Mechanism signatureMechanism = new Mechanism("sha256WithRSAEncryption");
        P10Request p10R = new P10Request(session);
        byte[] base64p10 = null;
        try
        {
            base64p10 = p10R.generatePKCS10Request(signatureMechanism, dnname, null, pubKey, priKey, session);
        }
        catch (PKIException e)
        {
            throw new PKIException("PFX P10 Generated PKCS10 failure ", e);
        }
        
        return new String(base64p10);
    }
    
    /**
     * RSA合成P<sub>12</sub>文件
     * @param encryptedKeyData 保存密钥的base64编码字符窜
     * @param x509Cert 保存证书的base64编码字符窜
     * @param passWord 保护密码
     * @return Base64的密钥P<sub>12</sub>文件字符窜
     */
    public static final String RSACombineP12(String encryptedKeyData, String x509Cert, String passWord)
            throws PKIException
    {
        PKCS12 p12 = null;
        try
        {
            p12 = new PKCS12();
            p12.load(encryptedKeyData.getBytes());
            // A null passWord or encryptedKeyData throws NullPointerException inside this try and
            // is reported as a loading failure.
            p12.decrypt(passWord.toCharArray());
        }
        catch (Exception e)
        {
            throw new PKIException("PFX Combine loading failure ", e);
        }
        PrivateKey priKey = p12.getPrivateKey();
        try
        {
            priKey = p12.getPrivateKey();
        }
        catch (Exception e)
        {
            throw new PKIException("PFX Combine Fatched PrivateKey failure", e);
        }
        X509Cert cert = null;
        try
        {
            cert = new X509Cert(x509Cert.getBytes());
        }
        catch (PKIException e)
        {
            throw new PKIException("PFX Combine Decoded X509Cert failure", e);
        }
        byte[] data = null;
        try
        {
            // The input container's password is reused to protect the new container.
            data = RSACombineP12Data(cert, priKey, passWord);
        }
        catch (Exception e)
        {
            throw new PKIException("PFX Combine failure", e);
        }
        return Base64.toBase64String(data);
    }
    
    /**
     * 合成RSA P<sub>12</sub>文件并直接存储
     * @param x509Cert 证书
     * @param priKey 私钥
     * @param passWord 保护密码
     * @param fileName 文件路径
     * @return P<sub>12</sub>文件的路径
     */
    public static String RSACombineP12File(X509Cert x509Cert, PrivateKey priKey, String passWord, String fileName)
            throws PKIException
    {
        if (fileName == null)
        {
            throw new PKIException("PFXFile fileName should not be null");
        }
        
        byte[] encoding = RSACombineP12Data(x509Cert, priKey, passWord);
        try
        {
            // Unlike SM2CombineP12File, every Exception from the write is wrapped, not only
            // IOException.
            FileHelper.write(fileName, encoding);
        }
        catch (Exception e)
        {
            throw new PKIException("PFXFile write failure", e);
        }
        return fileName;
    }
    
    /**
     * 合成RSA P<sub>12</sub>字节流
     * @param x509Cert 证书
     * @param priKey 私钥
     * @param password 保护密码
     * @return P<sub>12</sub>数据的字节流
     */
    public static byte[] RSACombineP12Data(X509Cert x509Cert, PrivateKey priKey, String password) throws PKIException
    {
        // The password is passed as a String here, although decrypt on the same PKCS12 type takes
        // a char array.
        return PKCS12.generatePfxData(x509Cert, priKey, password);
    }
    
    /**
     * 返回会话对象.
     * @return 会话对象
     * @throws PKIException
     */
    private static final Session session() throws PKIException
    {
        // Double-checked locking. The first check avoids the lock once the session exists, and the
        // second stops two threads that both saw null from opening it twice.
        if (session == null)
        {
            // Locks on the Session class object. Other code synchronizing on that class shares this lock.
            synchronized (Session.class)
            {
                if (session == null)
                {
                    String deviceName = "JSOFT_LIB";
                    try
                    {
                        // The device must be initialized before openSession can open a session on
                        // it by the same name.
                        JCrypto.getInstance().initialize(deviceName, null);
                        // If openSession throws, the field stays null, so the next call repeats
                        // initialization and opening.
                        session = JCrypto.getInstance().openSession(deviceName);
                    }
                    catch (PKIException e)
                    {
                        // Only the message is carried over. The original exception is not attached
                        // as the cause.
                        throw new PKIException("Open session failure: " + e.getMessage());
                    }
                }
            }
        }
        return session;
    }
    
    /**
     * 自签名证书
     * @param session 会话对象
     * @param keypair 传入密钥对
     * @param keyType 密钥类型
     */
    private static final X509Cert signedMyselfCert(Session session, KeyPair keypair, String keyType) throws Exception
    {
        // 生成自签名证书
        X509CertGenerator gen = new X509CertGenerator();
        // Any keyType other than "RSA" gets SM3 with SM2. For example, "SM2" maps to
        // sm3WithSM2Encryption.
        String algorithm = "RSA".equals(keyType) ? "sha256WithRSAEncryption"
                : "sm3WithSM2Encryption";
        // keyType is embedded in the name. For example, "SM2" gives "CN=SM2 P10
        // AGENT,OU=ExampleOrg SADK P10 RSA ,O=ExampleOrg TEST,C=CN".
        String TESTDN = "CN=" + keyType + " P10 AGENT,OU=ExampleOrg SADK P10 RSA ,O=ExampleOrg TEST,C=CN";
        // Issuer and subject are the same name, which together with signing by the pair's own
        // private key makes the certificate self-signed.
        gen.setIssuer(TESTDN);
        gen.setSubject(TESTDN);
        // Every certificate made here carries serial number 1, so serials do not distinguish them.
        gen.setSerialNumber(BigInteger.valueOf(1L));
        // Both validity bounds are the time of generation, each from its own new Date() call.
        gen.setNotAfter(new Date());
        gen.setNotBefore(new Date());
        gen.setPublicKey(keypair.getPublic());
        gen.setSignatureAlg(algorithm);
        // 用密钥对自身的私钥签名
        byte[] encoding = gen.generateX509Cert(keypair.getPrivate(), session);
        
        // The encoded certificate is parsed back so callers receive an X509Cert object rather than
        // raw bytes.
        return new X509Cert(encoding);
    }
    
    
}
