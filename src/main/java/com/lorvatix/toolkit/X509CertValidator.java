/*
 * Exposes static certificate checks by calling the same-named static methods of
 * cfca.sadk.cgb.toolkit.X509CertValidator: loading and clearing the trust certificates, checking
 * validity and signature, and checking revocation against a CRL. Each wrapper with a try block
 * rethrows the library's PKIException as cfca.sm2rsa.common.PKIException, with the error
 * description as the message and the original exception as the cause.
 */
package com.lorvatix.toolkit;

import cfca.sm2rsa.common.PKIException;

import java.util.ArrayList;

public final class X509CertValidator
{

	/**
	 * 根据信任证书路径列表，刷新信任证书Map。
	 * 
	 * @param trustCertPaths 路径列表
	 */
	public static void updateTrustCertsMap(ArrayList trustCertPaths) throws PKIException
	{
		try
		{
			// The raw ArrayList is handed over unchanged; what its elements must be is set by the
			// wrapped method.
			cfca.sadk.cgb.toolkit.X509CertValidator.updateTrustCertsMap(trustCertPaths);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	/**
	 * 根据指定的证书链文件或路径，刷新信任证书Map。
	 * 
	 * @param trustCerPath 证书链文件或路径
	 */
	public static void updateTrustCertsMap(String trustCerPath) throws PKIException
	{
		try
		{
			cfca.sadk.cgb.toolkit.X509CertValidator.updateTrustCertsMap(trustCerPath);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	/**
	 * 清空信任证书Map
	 */
	public static void clearTrustCertsMap()
	{
		// There is no try block here, so anything the wrapped call throws passes through
		// unchanged.
		cfca.sadk.cgb.toolkit.X509CertValidator.clearTrustCertsMap();
	}

	/**
	 * 验证证书有效性
	 * 
	 * @param certBytes 证书bytes
	 * @return int 验证结果
	 */
	public static int verifyCertificate(byte[] certBytes) throws PKIException
	{
		try
		{
			// The int result code is returned as is; its meaning is defined by the wrapped method.
			return cfca.sadk.cgb.toolkit.X509CertValidator.verifyCertificate(certBytes);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	/**
	 * 验证证书签名
	 * 
	 * @param certBytes DEREncoded证书
	 * @return 验证成功返回true
	 * 
	 * @throws PKIException
	 */
	public static boolean validateCertSignature(byte[] certBytes) throws PKIException
	{
		try
		{
			return cfca.sadk.cgb.toolkit.X509CertValidator.validateCertSignature(certBytes);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	/**
	 * 根据CRL数据验证证书吊销。
	 * 
	 * @param certBytes 数字证书字节数组
	 * @param crlPath CRL存放路径
	 * @return boolean 验证成功返回true,否则false
	 */
	public static boolean verifyCertByCRL(byte[] certBytes, String crlPath) throws PKIException
	{
		try
		{
			// crlPath is passed through as given; the wrapped method reads the CRL data and
			// decides the result.
			return cfca.sadk.cgb.toolkit.X509CertValidator.verifyCertByCRL(certBytes, crlPath);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}
}
