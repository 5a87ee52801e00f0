/*
 * Static helpers for service code: they read a return code as success, build a two-entry result
 * map, derive an internal password from an MD5 hash, convert loosely typed values to numbers with
 * fallbacks, and turn a yuan amount into a cent string. The methods keep no state and can be
 * called in any order.
 */
package com.quamemex.baymax.util;

import com.quamemex.baymax.encrypt.IrreversibEncrypt;
import com.quamemex.baymax.support.ResponseCodeProperties;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 通用工具类
 */
public class CommonUtil {

    /**
     * Prints the MD5 of a fixed sample and then the internal password derived from that MD5, so
     * the sample passes through MD5Encrypt twice.
     */
    public static void main(String[] args) {
        String md5 = IrreversibEncrypt.MD5Encrypt("123");
        System.out.println(md5);
        System.out.println(genInnerpasswd(md5));
    }

    /**
     * 判断处理是否成功
     */
    public static boolean isSuccess(Object retno){
        if(retno == null){
           return  false;
        }
        try {
            // True only when the text form parses to integer zero, so Integer 0, "0" and "-0"
            // pass, while " 0", "0.0" and non-numbers reach the catch and give false.
            if(Integer.parseInt(retno.toString()) == 0){
                return true;
            }
            return false;
        }catch (Exception e){
            return false;
        }
    }


    /**
     * 组装返回结果
     */
    public static Map getResultMap(int retcode) {
        // The message comes from ResponseCodeProperties, keyed by the same code, and is stored
        // under msg exactly as returned.
        return getResultMap(retcode, ResponseCodeProperties.getProperty(retcode));
    }

    /**
     * 组装返回结果
     */
    public static Map getResultMap(int retcode, String msg) {
        Map result = new HashMap();
        result.put("retcode",retcode);
        result.put("msg",msg);
        return result;
    }

    /**
     * 获取系统内部密码
     * @param passwd 初始请求密码
     */
    public static String genInnerpasswd(String passwd) {
        if (passwd == null) {
            return "";
        }
        String md5string = IrreversibEncrypt.MD5Encrypt(passwd);
        // Keeps the 16 characters at indexes 8 through 23 of the hash string; a hash shorter than
        // 24 characters makes substring throw.
        String innerpasswd = md5string.substring(8, 24);
        return innerpasswd;
    }


    public static int parseInt(Object s, int defaultValue)
    {
        try {
            // A null s fails on toString and a decimal such as "1.5" fails to parse; both are
            // caught and give defaultValue.
            return Integer.parseInt(s.toString());
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static int parseInt(Object s)
    {
        return parseInt(s, 0);
    }

    public static double parseDouble(Object s, double defaultValue)
    {
        try {
            return Double.parseDouble(s.toString());
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static double parseDouble(Object s)
    {
        return parseDouble(s, 0.0);
    }

    public static BigDecimal parse(Object s)
    {
        try {
            return new BigDecimal(s.toString());
        } catch (Exception e) {
        }
        return BigDecimal.ZERO;
    }

    /**
     * 将元转换为分
     * @param applicationamount 元
     *
     * */

    public static String yuan2Cent(String applicationamount){
        //将申请金额转换为long型(分)
        double fltAppAmount = Double.valueOf(applicationamount) ;
        return yuan2Cent(fltAppAmount);
    }

    public static String yuan2Cent(double applicationamount){
        // Multiplies by 100 and rounds half up to whole cents, e.g. 0.125 gives 12.5, then 13,
        // returned as "13".
        long lAppAmount = Math.round(applicationamount*100.0) ;
        String applicationamountCent = String.valueOf(lAppAmount);
        return applicationamountCent;
    }

    public static String convert(Object obj){
        if (null == obj)
            return "";
        return obj.toString();
    }
}
