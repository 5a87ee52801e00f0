/*
 * Returns a random version-4 UUID in its 36-character hyphenated form.
 */
package com.quamemex.baymax.token;

import java.util.UUID;

/**
 * 生成全局唯一的 id
 */
public class GUIDGenerator
{
  public static String getGUID()
  {
    return UUID.randomUUID().toString();
  }
}
