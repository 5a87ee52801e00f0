/*
 * Generates token ids, server ticket keys and one-character random strings. Token ids join a
 * time-and-counter string with secure random bytes and Base64-encode the result; the counter and
 * the date formatter are static and shared by all callers.
 */
package com.quamemex.baymax.token;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import java.util.Base64;

public class TokenUtils
{
  private static int count = 1;
  private static String max = "0000";
  private static Lock lock = new ReentrantLock();
  private static final SecureRandom tokenRandom = new SecureRandom();
  private static final int TOKEN_RANDOM_BYTES = 24;

  private static SimpleDateFormat format = new SimpleDateFormat("HHmmss");
  static final String split = "&";

  // Current time followed by a zero-padded four-digit rolling counter
  private static String getTime() {
    // The lock guards both the shared SimpleDateFormat, which is not thread-safe, and the counter.
    lock.lock();
    String head = format.format(new Date());
    count += 1;
    if (count == 10000) {
      count = 1;
    }
    int length = String.valueOf(count).length();
    // The counter is incremented before use and wraps from 9999 to 1. Padding keeps the zeros
    // beyond its digit count, so 42 becomes "0042" after the six time digits.
    String token = new StringBuilder(head).append(max.substring(length)).append(count).toString();
    lock.unlock();
    return token;
  }

  public static String creatTokenId()
  {
    byte[] time = getTime().getBytes();
    byte[] rnd = new byte[TOKEN_RANDOM_BYTES];
    tokenRandom.nextBytes(rnd);
    byte[] raw = new byte[time.length + rnd.length];
    System.arraycopy(time, 0, raw, 0, time.length);
    System.arraycopy(rnd, 0, raw, time.length, rnd.length);
    // Ten ASCII time bytes plus 24 random bytes make 34 bytes, which encode to 48 Base64
    // characters ending in "==".
    return base64en.encodeToString(raw);
  }

  static Base64.Encoder base64en = Base64.getEncoder();

  public static String getTokenCacheKey(String tokenId) {
    return tokenId;
  }

  public static String getServerTicketCacheKey()
  {
    Long currentTime = Long.valueOf(System.currentTimeMillis());

    String uid = GUIDGenerator.getGUID();
    String s = getRandomString();
    String str = s + uid + currentTime;
    return base64en.encodeToString(str.getBytes());
  }

  public static String getRandomString()
  {
    String base = "abcdefghijklmnopqrstuvwxyz0123456789";

    Random random = new SecureRandom();
    StringBuffer sb = new StringBuffer();
    // The loop runs once, so the result is a single character out of 36.
    for (int i = 0; i < 1; i++) {
      int number = random.nextInt(base.length());
      sb.append(base.charAt(number));
    }
    return sb.toString();
  }

  public static void main(String[] args) {
    System.out.println(creatTokenId());
  }
}
