package cfca.sm2rsa.common;

import cfca.sadk.algorithm.common.MechanismKit;

/**
 * 算法标识符，用于指定算法。
 */
public class Mechanism extends MechanismKit
{
	/**
	 * 运用算法类型创建Mechanism
	 * @param mechanismType 
	 * 运算类型
	 */
	public Mechanism(String mechanismType)
	{
		// Both constructors only hand their arguments to MechanismKit.
		super(mechanismType);
	}
	
	/**
	 * 
	 * @param mechanismType 
	 * 运算类型
	 * @param param
	 * 算法参数
	 */
	public Mechanism(String mechanismType,Object param)
	{
		super(mechanismType,param);
	}
}
