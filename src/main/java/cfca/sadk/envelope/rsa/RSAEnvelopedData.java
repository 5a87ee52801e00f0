/*
 * CMS EnvelopedData whose constructor passes all four parts straight to BouncyCastle's
 * EnvelopedData.
 */
package cfca.sadk.envelope.rsa;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.OriginatorInfo;

/**
 * 文件信封的 EnvelopedData（CMS，RFC 5652），内容为 {@link RSAEncryptedContentInfo}。
 */
public class RSAEnvelopedData extends EnvelopedData {

	public RSAEnvelopedData(OriginatorInfo originatorInfo, ASN1Set recipientInfos, EncryptedContentInfo encryptedContentInfo, ASN1Set unprotectedAttrs) {
		super(originatorInfo, recipientInfos, encryptedContentInfo, unprotectedAttrs);
	}
}
