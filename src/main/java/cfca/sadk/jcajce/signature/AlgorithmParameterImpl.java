/*
 * Carries the three settings for a PKCS#7-wrapped signature in a fixed-order Object array.
 */
package cfca.sadk.jcajce.signature;

import cfca.sadk.x509.certificate.X509Cert;

import java.security.spec.AlgorithmParameterSpec;

/**
 * PKCS#7 封装签名（RSASignatureImpl$...inPKCS7Wrapping）的参数：
 * algParamImpl = {Boolean 是否带原文, X509Cert 签名证书, Boolean 是否对摘要的 DigestInfo DER 编码签名}。
 */
public class AlgorithmParameterImpl implements AlgorithmParameterSpec {

    /**
     * Order is fixed: index 0 is the attached-data flag, 1 the signing certificate, 2 the
     * DER-coding flag.
     */
    public Object[] algParamImpl;

    public AlgorithmParameterImpl(Boolean hasSourceData, X509Cert cert, Boolean isDERCoding) {
        this.algParamImpl = new Object[]{hasSourceData, cert, isDERCoding};
    }
}
