/*
 * Returns a DataResponse from build_2 with return code 0; the phone number, message and channel
 * are not read.
 */
package com.quamemex.baymax.sms;

import com.quamemex.baymax.rest.response.DataResponse;

public class SendMessage
{
  public static SendMessage build(){
    return new SendMessage();
  }
  
  public DataResponse sendMessage(String phoneNumber, String message, String targetchannel)
  {
    DataResponse retResponse = DataResponse.build_2();
      retResponse.setRetcode(0);
      return retResponse;
  }
}
