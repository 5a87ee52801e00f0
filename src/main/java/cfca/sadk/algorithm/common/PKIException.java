/*
 * A checked exception carrying an optional error code and a description. Each code constant pairs
 * a numeric string with a _DES text, and callers pass both. The message is the code and
 * description joined by a colon when a code is given, otherwise just the description. getErrCode
 * and getErrDesc return the two parts separately.
 */
package cfca.sadk.algorithm.common;

/**
 * PKI运算异常：错误码与错误描述。
 */
public class PKIException extends Exception
{
	public static final String SN_NULL = "8100";
	public static final String SN_NULL_DES = "序列号为空";
	public static final String SUBJECT_NULL = "8101";
	public static final String SUBJECT_NULL_DES = "主题为空";
	public static final String ISSUER_NULL = "8102";
	public static final String ISSUER_NULL_DES = "颁发者为空";
	public static final String NOT_BEFORE_NULL = "8103";
	public static final String NOT_BEFORE_NULL_DES = "生效时间为空";
	public static final String NOT_AFTER_NULL = "8104";
	public static final String NOT_AFTER_NULL_DES = "失效时间为空";
	public static final String PUB_KEY_NULL = "8105";
	public static final String PUB_KEY_NULL_DES = "公钥为空";
	/**
	 * PARSER has no matching _DES constant, so callers supply their own description.
	 */
	public static final String PARSER = "8106";
	public static final String KEY_SPKI = "8107";
	public static final String KEY_SPKI_DES = "公钥信息解析失败";
	public static final String SIG_ALG_NULL = "8108";
	public static final String SIG_ALG_NULL_DES = "签名算法为空";
	public static final String NONSUPPORT_SIGALG = "8109";
	public static final String NONSUPPORT_SIGALG_DES = "不支持的签名算法";
	public static final String TBSCERT_BYTES = "8110";
	public static final String TBSCERT_BYTES_DES = "待签名证书编码失败";
	public static final String SIGN = "8111";
	public static final String SIGN_DES = "签名失败";
	public static final String CERT_BYTES = "8112";
	public static final String CERT_BYTES_DES = "证书编码失败";
	public static final String THIS_UPDATE_NULL = "8113";
	public static final String THIS_UPDATE_NULL_DES = "本次更新时间为空";
	public static final String TBSCRL_BYTES = "8114";
	public static final String TBSCRL_BYTES_DES = "待签名CRL编码失败";
	public static final String CRL_BYTES = "8115";
	public static final String CRL_BYTES_DES = "CRL编码失败";
	public static final String INIT_CRL = "8116";
	public static final String INIT_CRL_DES = "CRL解析失败";
	public static final String ENCODED_CRL = "8117";
	public static final String ENCODED_CRL_DES = "CRL编码失败";
	public static final String UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR = "8118";
	public static final String UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR_DES = "不支持的数字信封对称算法";
	public static final String NULL_P7_ENVELOP_CBC_ERR = "8119";
	public static final String NULL_P7_ENVELOP_CBC_ERR_DES = "数字信封CBC参数为空";

	/**
	 * Null when built through the description-only constructors.
	 */
	private final String errCode;
	private final String errDesc;

	public PKIException(String desc)
	{
		this(null, desc, null);
	}

	/**
	 * Keeps the cause for chaining; PKCS7SignedData uses this form to wrap decoding failures.
	 */
	public PKIException(String desc, Throwable cause)
	{
		this(null, desc, cause);
	}

	public PKIException(String code, String desc)
	{
		this(code, desc, null);
	}

	public PKIException(String code, String desc, Throwable cause)
	{
		// For example, SIGN with SIGN_DES gives the message "8111:" followed by the description,
		// while a null code leaves the description alone so the message never starts with "null:".
		super(code == null ? desc : code + ":" + desc, cause);
		this.errCode = code;
		this.errDesc = desc;
	}

	public String getErrCode()
	{
		return errCode;
	}

	public String getErrDesc()
	{
		return errDesc;
	}
}
