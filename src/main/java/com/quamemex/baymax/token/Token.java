/*
 * A serializable pair of a token id and an arbitrary value, with chaining setters; TokenService
 * stores it in memcached, and getKey is another name for the token id.
 */
package com.quamemex.baymax.token;

import java.io.Serializable;

public class Token
  implements Serializable
{
  private static final long serialVersionUID = 6020957335083573916L;
  private String tokenId;
  private Object value;

  public static Token build()
  {
    return new Token();
  }

  public String getTokenId() {
    return this.tokenId;
  }

  public Token setTokenId(String tokenId) {
    this.tokenId = tokenId;
    return this;
  }

  public Object getValue() {
    return this.value;
  }

  public Token setValue(Object value) {
    this.value = value;
    return this;
  }

  public String getKey() {
    return this.tokenId;
  }
}
