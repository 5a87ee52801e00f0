/*
 * Holds the initialization vector for CBC mode; the array is stored and returned as given, not
 * copied.
 */
package cfca.sadk.algorithm.common;

/**
 * CBC模式的初始向量。
 */
public class CBCParam
{
	private byte[] iv;

	public CBCParam()
	{
	}

	public CBCParam(byte[] iv)
	{
		this.iv = iv;
	}

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}
}
