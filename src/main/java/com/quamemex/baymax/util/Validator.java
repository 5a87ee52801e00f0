/*
 * Collects checks of name, value, pattern, error code and message in insertion order and runs them
 * in validate(). Validation stops at the first failure and leaves that check's code and message in
 * errorCode and msg. The add methods always queue a check, so a null or empty value fails.
 * addCanEmpty skips empty values, and addParamCheck reads the value from a map and picks one of
 * the two. The list is never cleared, so checks pile up across validate calls.
 */
package com.quamemex.baymax.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串校验工具类，使用方法：
 * //1、创建
 * Validator validator = new Validator();
 * //2、每个字符串都调用add方法, 参数1为参数名，参数2为待校验字符串，参数3为正则表达式，参数4、5为错误码及错误信息，正则表达式可使用静态变量，直接通过Validator.变量名调用，具体的变量见静态常量
 * //3、调用validate()进行验证，true为通过，false为不通过，通过getErrorCode()、getMsg()获取返回码及错误信息
 */
public class Validator {

    //用于增加多项校验，校验顺序根据添加的顺序不同
    private List<ValidateBean> beanList = new ArrayList<ValidateBean>();
    //自定义正则表达式为最大长度为2
    public static final Pattern STR_MAX_LENGTH2 = Pattern.compile(".{1,2}");
    //自定义正则表达式为最大长度为14
    public static final Pattern STR_MAX_LENGTH14 = Pattern.compile(".{1,14}");
    //自定义正则表达式为最大长度32
    public static final Pattern STR_MAX_LENGTH32 = Pattern.compile(".{1,32}");
    //自定义正则表达式为最大长度50
    public static final Pattern STR_MAX_LENGTH50 = Pattern.compile(".{1,50}");
    //自定义正则表达式为最大长度64
    public static final Pattern STR_MAX_LENGTH64 = Pattern.compile(".{1,64}");
    //自定义正则表达式为最大长度10
    public static final Pattern STR_MAX_LENGTH10 = Pattern.compile(".{1,10}");
    //自定义正则表达式为最大长度16
    public static final Pattern STR_MAX_LENGTH16 = Pattern.compile(".{1,16}");
    //自定义正则表达式为最大长度20
    public static final Pattern STR_MAX_LENGTH20 = Pattern.compile(".{1,20}");
    //自定义正则表达式为最大长度100
    public static final Pattern STR_MAX_LENGTH100 = Pattern.compile(".{1,100}");
    //自定义正则表达式为最大长度200
    public static final Pattern STR_MAX_LENGTH200 = Pattern.compile(".{1,200}");
    //自定义正则表达式为最大长度255
    public static final Pattern STR_MAX_LENGTH255 = Pattern.compile(".{1,255}");
    //自定义正则表达式为最大长度40
    public static final Pattern STR_MAX_LENGTH40 = Pattern.compile(".{1,40}");
    //自定义正则表达式为最大长度128
    public static final Pattern STR_MAX_LENGTH128 = Pattern.compile(".{1,128}");
    //自定义正则表达式为最大长度512
    public static final Pattern STR_MAX_LENGTH512 = Pattern.compile(".{1,512}");
    //自定义正则表达式为最大长度256
    public static final Pattern STR_MAX_LENGTH256 = Pattern.compile(".{1,256}");
    //自定义正则表达式为最大长度1024
    public static final Pattern STR_MAX_LENGTH1024 = Pattern.compile(".{1,1024}");
    //自定义正则表达式为最大长度1000
    public static final Pattern STR_MAX_LENGTH1000 = Pattern.compile(".{1,1000}");
    //自定义正则表达式为最大长度6的数字
    public static final Pattern Number_MAX_LENGTH6 = Pattern.compile("^\\d{1,6}?$");
    //自定义正则表达式为最大长度2000
    public static final Pattern STR_MAX_LENGTH2000 = Pattern.compile(".{1,2000}");
    //自定义正则表达式为最大长度8的数字(最多2位小数)
    public static final Pattern Number_MAX_LENGTH8 = Pattern.compile("^\\d{1,8}(\\.\\d{1,2})?$");
    //自定义正则表达式为最大长度11的数字
    public static final Pattern Number_MAX_LENGTH11 = Pattern.compile("^\\d{1,11}?$");
    //自定义正则表达式为最大长度32的数字
    public static final Pattern Number_MAX_LENGTH32 = Pattern.compile("^\\d{1,32}?$");
    //自定义正则表达式为最大长度20的数字
    public static final Pattern Number_MAX_LENGTH20 = Pattern.compile("^(([1-9]\\d{0,11})|0)(\\.\\d{0,8})?$");
    //自定义正则表达式为最大长度10的数字(最多2位小数)
    public static final Pattern Number_MAX_LENGTH10 = Pattern.compile("^\\d{1,10}(\\.\\d{1,2})?$");
    //自定义正则表达式为整百数
    public static final Pattern Number_Hundred = Pattern.compile("^(?!0+$)\\d{1,6}00$");
    //返回错误信息码
    private String errorCode;
    //返回错误信息
    private String msg;


    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    //-----------------------------add系列---------------
    public void add(String paramName, String value, String rex, String errorCode, String msg) {
        // The regex text is compiled on every call, so a bad pattern throws PatternSyntaxException
        // here rather than in validate.
        beanList.add(new ValidateBean(paramName, value, Pattern.compile(rex), errorCode, msg));
    }

    public void addCanEmpty(String paramName, String value, String rex, String errorCode, String msg) {
        // Only a non-empty value is queued; for an empty one no check exists, so validate cannot
        // fail on it.
        if (!StringUtils.isEmpty(value)) {
            beanList.add(new ValidateBean(paramName, value, Pattern.compile(rex), errorCode, msg));
        }
    }

    //-----------------------------pattern系列---------------
    public void add(String paramName, String value, Pattern pattern, String errorCode, String msg) {
        beanList.add(new ValidateBean(paramName, value, pattern, errorCode, msg));
    }

    public void addParamCheck(String paramName, boolean notNull, Pattern pattern, Map<String, String> params) {
        if (notNull) {//不能为空
            // Error code and message are passed as null, so a failure leaves errorCode null and
            // msg built from the parameter name; a null params map throws here.
            add(paramName, params.get(paramName), pattern, null, null);
        } else {
            addCanEmpty(paramName, params.get(paramName), pattern, null, null);
        }
    }

    public void addParamCheck(String paramName, boolean notNull, String patternStr, Map<String, String> params) {
        if (notNull) {//不能为空
            // Same as the Pattern form, except the string is compiled on each call through add.
            add(paramName, params.get(paramName), patternStr, null, null);
        } else {
            addCanEmpty(paramName, params.get(paramName), patternStr, null, null);
        }
    }

    public void addCanEmpty(String paramName, String value, Pattern pattern, String errorCode, String msg) {
        if (!StringUtils.isEmpty(value)) {
            beanList.add(new ValidateBean(paramName, value, pattern, errorCode, msg));
        }
    }


    public boolean validate() {
        ValidateBean bean;
        for (Iterator iterator = beanList.iterator(); iterator.hasNext(); ) {
            bean = (ValidateBean) iterator.next();
            // A null or empty value fails before the pattern runs, with msg set to paramName plus
            // a fixed "cannot be empty" suffix; the caller's msg is not used here.
            if (StringUtils.isEmpty(bean.value)) {
                setErrorCode(bean.errorCode);
                setMsg(bean.paramName + "不可为空");
                return false;
            } else {
                // matches() needs the whole value to fit, so the STR_MAX_LENGTH patterns accept 1
                // to N characters and reject any value containing a line break. Number_Hundred
                // accepts 3 to 8 digits ending in 00 that are not all zeros, e.g. "100" passes and
                // "000" fails.
                if (!bean.pattern.matcher(bean.value).matches()) {
                    setErrorCode(bean.errorCode);
                    // A supplied msg wins; with null, the text is paramName plus a fixed "illegal
                    // parameter" suffix.
                    setMsg(bean.msg != null ? bean.msg : bean.paramName + "参数非法");
                    return false;
                }
            }
        }
        // A pass leaves errorCode and msg untouched, so values from an earlier failing run stay
        // readable.
        return true;
    }

    /**
     * Holds the value as it was when added, so later changes to the source map are not seen.
     */
    private class ValidateBean {
        String paramName;
        String value;
        String errorCode;
        String msg;
        Pattern pattern;

        public ValidateBean(String paramName, String value,
                            Pattern pattern, String errorCode, String msg) {
            this.paramName = paramName;
            this.value = value;
            this.pattern = pattern;
            this.errorCode = errorCode;
            this.msg = msg;
        }
    }
}
