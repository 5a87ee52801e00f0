/*
 * Wraps a cfca.sadk.cgb.toolkit.Castle instance and forwards each call to it with the same
 * arguments. The calls cover setting up the certificate context from a PFX file and an SM2 file,
 * attached and detached signing of messages and files, reading the certificate from a signed
 * message, verifying, and building and opening envelopes. Each method catches the library's
 * cfca.sadk.algorithm.common.PKIException and rethrows it as cfca.sm2rsa.common.PKIException, so
 * callers only see this package's exception type. Both constructors turn on the SM2-without-Z
 * compatibility switch before creating the wrapped object.
 */
package com.lorvatix.toolkit;

import cfca.sm2rsa.common.PKIException;

public final class Castle
{
	/**
	 * The wrapped object is set by each constructor; if creating it fails, the constructor throws,
	 * so no Castle is returned with core unset.
	 */
	cfca.sadk.cgb.toolkit.Castle core = null;

	public Castle() throws PKIException
	{
		// 兼容模式：SM2签名不使用Z值
		cfca.sadk.cgb.toolkit.Castle.setCompatibleSM2WithoutZ(true);
		
		// The switch is set on the class before core exists, so it is already in force when the
		// wrapped object is created; it stays set even if creation then fails.
		try
		{
			core = new cfca.sadk.cgb.toolkit.Castle();
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			// Only the error description is carried over as the message; the caught exception
			// remains reachable as the cause.
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	/**
	 * Same as the no-argument constructor, but passes deviceName through to the wrapped
	 * constructor.
	 */
	public Castle(String deviceName) throws PKIException
	{
		// 兼容模式：SM2签名不使用Z值
		cfca.sadk.cgb.toolkit.Castle.setCompatibleSM2WithoutZ(true);
		
		try
		{
			core = new cfca.sadk.cgb.toolkit.Castle(deviceName);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	public void initCertAppContext(String pfxFilePath, String pfxFilePassword,String sm2FilePath,String sm2FilePassword) throws PKIException
	{
		try
		{
			// All four paths and passwords go to the wrapped object unchanged; nothing is checked
			// or defaulted here.
			core.initCertAppContext(pfxFilePath, pfxFilePassword, sm2FilePath, sm2FilePassword);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	/**
	 * The one-argument forms leave the algorithm to the wrapped object, while the overloads taking
	 * signAlg pass the caller's choice through.
	 */
	public String signData(String srcMessage) throws PKIException
	{
		try
		{
			return core.signData(srcMessage);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	public String signData(String signAlg, String srcMessage) throws PKIException
	{
		try
		{
			return core.signData(signAlg, srcMessage);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	/**
	 * Detached forms forward to the matching detached call on core; the returned string is passed
	 * back unchanged.
	 */
	public String signDataDetached(String srcMessage) throws PKIException
	{
		try
		{
			return core.signDataDetached(srcMessage);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	public String signDataDetached(String signAlg, String srcMessage) throws PKIException
	{
		try
		{
			return core.signDataDetached(signAlg, srcMessage);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	/**
	 * The file path is handed over as given; reading the file is done by the wrapped object.
	 */
	public String signFile(String srcFilePath) throws PKIException
	{
		try
		{
			return core.signFile(srcFilePath);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	public String signFile(String signAlg, String srcFilePath) throws PKIException
	{
		try
		{
			return core.signFile(signAlg, srcFilePath);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

    public String signFileDetached(String srcFilePath) throws PKIException
    {
      try
      {
        return this.core.signFileDetached(srcFilePath);
      }
      catch(cfca.sadk.algorithm.common.PKIException e)
      {
        throw new PKIException(e.getErrDesc(), e);
      }
    }

    public String signFileDetached(String signAlg, String srcFilePath)  throws PKIException
    {
      try
      {
        return this.core.signFileDetached(signAlg, srcFilePath);
      }
      catch(cfca.sadk.algorithm.common.PKIException e)
      {
        throw new PKIException(e.getErrDesc(), e);
      }
    }

	/**
	 * Returns the wrapped call's byte array as it comes.
	 */
	public byte[] getCertificate(String signedMessage) throws PKIException
	{
		try
		{
			return core.getCertificate(signedMessage);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	public String verifySignedData(String signedMessage) throws PKIException
	{
		try
		{
			return core.verifySignedData(signedMessage);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	/**
	 * The boolean result and any exception both come from the wrapped object; this class adds no
	 * check of its own.
	 */
	public boolean verifyDetachedSignedData(String signedMessage, String srcMessage) throws PKIException
	{
		try
		{
			return core.verifyDetachedSignedData(signedMessage, srcMessage);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	/**
	 * Forwards to verifyDetachedSignedDataAU with the same two arguments.
	 */
	public boolean verifyDetachedSignedDataAU(String signedMessage, String srcMessage) throws PKIException
	{
		try
		{
			return core.verifyDetachedSignedDataAU(signedMessage, srcMessage);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	public boolean verifySignedFile(String signedFilePath, String srcFilePath) throws PKIException
	{
		try
		{
			return core.verifySignedFile(signedFilePath, srcFilePath);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	public boolean verifyDetachedSignedFile(String signedResult, String srcFilePath) throws PKIException
	{
		try
		{
			return core.verifyDetachedSignedFile(signedResult, srcFilePath);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	/**
	 * certBytes is passed on as given, and the wrapped object decides which values encryptAlg
	 * accepts.
	 */
	public String generateEnvelope(String srcMessage, String encryptAlg, byte[] certBytes) throws PKIException
	{
		try
		{
			return core.generateEnvelope(srcMessage, encryptAlg, certBytes);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}

	/**
	 * Forwards the whole envelope string and returns the wrapped result unchanged.
	 */
	public String decodeEnvelope(String envelopedMessage) throws PKIException
	{
		try
		{
			return core.decodeEnvelope(envelopedMessage);
		}
		catch(cfca.sadk.algorithm.common.PKIException e)
		{
			throw new PKIException(e.getErrDesc(), e);
		}
	}
}
