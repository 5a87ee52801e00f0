/*
 * A checked exception that keeps a lower-level failure as its cause, together with a description.
 */
package cfca.sm2rsa.common;

/**
 * 签名工具箱（com.lorvatix.toolkit）对外抛出的异常：保留内核异常的描述，内核异常为其原因。
 */
public class PKIException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PKIException(String desc, Throwable cause)
	{
		super(desc, cause);
	}
}
