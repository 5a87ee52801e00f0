/*
 * Serializes any object to JSON with fastjson, using one shared config, and wraps the text in a
 * JAX-RS 200 response builder that carries a UTF-8 JSON content type.
 */
package com.quamemex.baymax.support;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import java.util.Date;

import javax.ws.rs.core.Response;

public class JSONAssister
{
  private static SerializeConfig config = null;
  private static final SerializerFeature[] features;
  
  static
  {
    config = new SerializeConfig();
    // One serializer serves both date classes, so both print as year-month-day and 24-hour time to
    // the second.
    SimpleDateFormatSerializer dateFormatSerializer = new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss");
    config.put(Date.class, dateFormatSerializer);
    config.put(java.sql.Date.class, dateFormatSerializer);
    features = new SerializerFeature[]{};
  }
  
  public static Response.ResponseBuilder buildResponse(Object object) {
    // Callers still need to call build(); the explicit header fixes the charset.
    return Response.ok(JSONObject.toJSONString(object, config, features)).header("Content-Type", "application/json;charset=UTF-8");
  }
}
