/*
 * Stores the algorithm type name and a parameter object; the type is fixed at construction, while
 * the parameter may be replaced later and is null when not given.
 */
package cfca.sadk.algorithm.common;

/**
 * 算法标识的基类：算法类型名与算法参数。
 */
public class MechanismKit
{
	private String mechanismType;
	private Object param;

	public MechanismKit(String mechanismType)
	{
		this(mechanismType, null);
	}

	public MechanismKit(String mechanismType, Object param)
	{
		this.mechanismType = mechanismType;
		this.param = param;
	}

	public String getMechanismType()
	{
		return mechanismType;
	}

	public Object getParam()
	{
		return param;
	}

	public void setParam(Object param)
	{
		this.param = param;
	}
}
