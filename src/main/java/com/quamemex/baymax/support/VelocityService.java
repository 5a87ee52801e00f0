/*
 * Renders Velocity templates three ways: a named template into a file, a named template into a
 * string, or inline template text into a string. All three go through the injected engine, which
 * must be set before any merge. Velocity failures are logged through Xlogger and rethrown as a
 * checked Exception whose message names the class and method.
 */
package com.quamemex.baymax.support;

import com.quamemex.baymax.logger.XMsgError;
import com.quamemex.baymax.logger.Xlogger;
import com.quamemex.baymax.service.AbstractBaseService;
import com.quamemex.baymax.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.springframework.stereotype.Service;
import org.springframework.ui.velocity.VelocityEngineUtils;

@Service
public class VelocityService extends AbstractBaseService
{
  private VelocityEngine velocityEngine;

  public File mergeToFile(String vmFile, String resultFile, Map context)
    throws Exception
  {
    Writer writer = null;

    // A null context is replaced so that the currentDate entry below can still be added; a map
    // passed in by the caller is changed in place.
    if (context == null) {
      context = new HashMap();
    }

    context.put("currentDate", new Date());
    try {
      writer = FileUtil.getFileWriter(resultFile);

      // When FileUtil gives no writer, nothing is rendered and the caller gets null instead of a
      // file.
      if (writer == null) {
        return null;
      }

      String str = VelocityEngineUtils.mergeTemplateIntoString(this.velocityEngine, vmFile, context);

      writer.write(str);
      writer.flush();

      return FileUtil.getFile(resultFile);
    }
    catch (VelocityException e) {
      String msg = getClass().getName() + "#mergeToFile VelocityException";
      Xlogger.error(XMsgError.buildSimple(getClass().getName(), "mergeToFile", e));
      throw new Exception(msg, e);
    }
    catch (Exception e) {
      String msg = getClass().getName() + "#mergeToFile IOException";
      Xlogger.error(XMsgError.buildSimple(getClass().getName(), "mergeToFile", e));
      throw new Exception(msg, e);
    }
    finally {
      // Closing runs on every path; a close error is only logged, so it never hides the result or
      // the original exception.
      if (writer != null)
        try {
          writer.close();
        }
        catch (IOException e) {
          Xlogger.error(XMsgError.buildSimple(getClass().getName(), "mergeToFile", e));
        }
    }
  }

  public String mergeFileToString(String vmFile, Map<String, Object> context)
    throws Exception
  {
    try
    {
      // Only VelocityException is wrapped here; other runtime errors propagate unchanged, and no
      // currentDate entry is added.
      return VelocityEngineUtils.mergeTemplateIntoString(this.velocityEngine, vmFile, context);
    }
    catch (VelocityException e) {
      String msg = getClass().getName() + "#mergeToString VelocityException";
      Xlogger.error(XMsgError.buildSimple(getClass().getName(), "mergeFileToString", e));
      throw new Exception(msg, e);
    }
  }

  public String mergeToString(String vmText, Map<Object, Object> map) throws Exception
  {
    try {
      VelocityContext context = new VelocityContext();
      // Keys become their toString text, so two keys with equal text leave only one value in the
      // context; the map must be non-null.
      Iterator itr = map.keySet().iterator();

      while (itr.hasNext()) {
        Object key = itr.next();
        context.put(key.toString(), map.get(key));
      }

      StringWriter writer = new StringWriter();

      this.velocityEngine.evaluate(context, writer, "", vmText);

      return writer.toString();
    }
    catch (VelocityException e) {
      String msg = getClass().getName() + "#mergeToString VelocityException";
      Xlogger.error(XMsgError.buildSimple(getClass().getName(), "mergeToString", e));
      throw new Exception(msg, e);
    }
  }

  public VelocityEngine getVelocityEngine() {
    return this.velocityEngine;
  }

  public void setVelocityEngine(VelocityEngine velocityEngine) {
    this.velocityEngine = velocityEngine;
  }
}
