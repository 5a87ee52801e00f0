/*
 * Holds the response-code texts from responsecode.properties on the classpath. They are loaded
 * once when the class initializes and can be reloaded by calling loadProperties again; lookups
 * turn the int code into its decimal string key.
 */
package com.quamemex.baymax.support;

import java.io.IOException;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class ResponseCodeProperties
{
  private static Properties props;

  static
  {
    loadProperties();
  }

  public static synchronized void loadProperties()
  {
    Resource resource = new ClassPathResource("/responsecode.properties");

    try
    {
      props = PropertiesLoaderUtils.loadProperties(resource);
    } catch (IOException e) {
      // A read failure during class initialization surfaces as ExceptionInInitializerError and
      // leaves the class unusable.
      throw new RuntimeException(e);
    }
  }

  public static String getProperty(int key) {
    return props.getProperty(String.valueOf(key));
  }

  public static String getProperty(int key, String defaultValue) {
    return props.getProperty(String.valueOf(key), defaultValue);
  }
}
