/*
 * Parses a return-code string to an int and yields 50001 for null or non-numeric input such as
 * "12a".
 */
package com.quamemex.baymax.support;

public class ResponseCodeTools
{
  public static int covertFundReturnCode(String retCode)
  {
    int retCodeFlag = 0;

    try {
      retCodeFlag = Integer.parseInt(retCode);
    } catch (Exception e) {
      retCodeFlag = 50001;
    }
    return retCodeFlag;
  }
}
