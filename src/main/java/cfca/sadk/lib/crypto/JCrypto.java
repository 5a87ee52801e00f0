/*
 * Singleton registry mapping a device name to one Session. initialize must register a device
 * before openSession can return it, and every openSession for that name returns the same shared
 * Session object.
 */
package cfca.sadk.lib.crypto;

import java.util.HashMap;
import java.util.Map;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.lib.crypto.jni.JNISoftLib;

/**
 * 密码设备的入口：先 initialize(deviceName, param)，再 openSession(deviceName)。
 * 设备 "JSOFT_LIB" 为 Java 软件实现，"JNI_LIB" 为本地库实现。
 */
public final class JCrypto
{
	public static final String JSOFT_LIB = "JSOFT_LIB";
	public static final String JNI_LIB = "JNI_LIB";

	private static final JCrypto instance = new JCrypto();

	/**
	 * Guarded by the synchronized methods; holds at most one session per device name.
	 */
	private final Map<String, Session> sessions = new HashMap<String, Session>();

	private JCrypto()
	{
	}

	public static JCrypto getInstance()
	{
		return instance;
	}

	/** 初始化设备；重复初始化无害 */
	public synchronized boolean initialize(String deviceName, Object param) throws PKIException
	{
		// A device that is already registered is kept as is, and param is not read by this code.
		if (sessions.containsKey(deviceName)) {
			return true;
		}
		if (JSOFT_LIB.equals(deviceName)) {
			sessions.put(deviceName, new BCSoftLib());
		} else if (JNI_LIB.equals(deviceName)) {
			sessions.put(deviceName, new JNISoftLib());
		} else {
			throw new PKIException("unsupported device: " + deviceName);
		}
		return true;
	}

	public synchronized Session openSession(String deviceName) throws PKIException
	{
		Session session = sessions.get(deviceName);
		// Opening a device before initialize fails with an exception rather than returning null.
		if (session == null) {
			throw new PKIException("device not initialized: " + deviceName);
		}
		return session;
	}
}
