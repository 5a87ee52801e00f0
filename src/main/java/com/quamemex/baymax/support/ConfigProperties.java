/*
 * Loads /config.properties from the classpath once, during class initialization, and answers every
 * lookup from that one shared Properties object.
 */
package com.quamemex.baymax.support;

import java.io.IOException;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * 读取 classpath 下的 config.properties（如 productName）
 */
public class ConfigProperties
{
  private static Properties props;

  static
  {
    Resource resource = new ClassPathResource("/config.properties");

    try
    {
      props = PropertiesLoaderUtils.loadProperties(resource);
    } catch (IOException e) {
      // A missing or unreadable file makes class initialization fail, so the first use of the
      // class throws ExceptionInInitializerError.
      throw new RuntimeException(e);
    }
  }

  /**
   * Null when the key is absent.
   */
  public static String getProperty(String key) {
    return props.getProperty(key);
  }
}
