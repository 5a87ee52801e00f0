/*
 * Hashing the UTF-8 bytes makes the result independent of the platform charset; a null text throws
 * NullPointerException.
 */
package com.quamemex.baymax.encrypt;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * 不可逆加密（摘要）
 */
public class IrreversibEncrypt {

	/**
	 * The 32 lower-case hex characters of the MD5 of the UTF-8 text.
	 */
	public static String MD5Encrypt(String text) {
		return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
	}
}
