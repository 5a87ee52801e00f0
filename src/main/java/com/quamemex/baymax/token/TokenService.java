/*
 * Keeps tokens in a memcached cache keyed by token id, with an optional expiry given in minutes
 * from now. Reads throw the token-invalid exception when nothing is cached. Add, replace and
 * delete failures throw obtainException with codes 10098, 10099 and 10100 respectively. As a
 * result, each boolean method either returns true or throws.
 */
package com.quamemex.baymax.token;

import com.quamemex.baymax.exception.ExceptionThrowUtil;
import com.quamemex.baymax.memcache.client.MemcachedCache;
import com.quamemex.baymax.util.DateUtils;

import java.util.Date;

import org.apache.commons.lang3.math.NumberUtils;

public class TokenService
{
  private MemcachedCache memcachedCache;

  public void setMemcachedCache(MemcachedCache memcachedCache)
  {
    this.memcachedCache = memcachedCache;
  }

  public Integer getGodId(String tokenId) {
    Token token = getToken(tokenId);
    // Only a value whose text is all digits converts, so "42" gives 42, while "-7" or an empty
    // value gives null.
    if ((token.getValue() != null) && (NumberUtils.isDigits(token.getValue().toString())))
      return Integer.valueOf(Integer.parseInt(token.getValue().toString()));
    return null;
  }

  public Token getToken(String tokenId)
  {
    Token token = (Token)memcachedCache.get(tokenId);
    if (token == null) {
      throw ExceptionThrowUtil.tokenInvalidException(null);
    }

    return token;
  }

  public boolean validateToken(String tokenId, Object value)
  {
    Token token = (Token)memcachedCache.get(tokenId);
    // The stored value must match the given one by equals, so Integer 5 and String "5" do not
    // match; the given value must not be null.
    if ((token == null) || (!value.equals(token.getValue())))
      throw ExceptionThrowUtil.tokenInvalidException(null);
    return true;
  }

  public boolean deleteToken(String tokenId)
  {
    boolean flag = this.memcachedCache.delete(tokenId);
    if (!flag)
      throw ExceptionThrowUtil.obtainException(null, 10100);
    return flag;
  }

  public boolean addToken(String tokenId, Token token, Integer expirtime)
  {
    boolean flag = true;
    Date expirDate;
    if (expirtime == null) {
      flag = this.memcachedCache.add(tokenId, token);
    } else {
      expirDate = DateUtils.addMinutes(new Date(), expirtime.intValue());
      flag = this.memcachedCache.add(tokenId, token, expirDate);
    }

    if (!flag)
      throw ExceptionThrowUtil.obtainException(null, 10098);
    return flag;
  }

  public boolean updateToken(String tokenId, Integer expirtime)
  {
    Token token = (Token)this.memcachedCache.get(tokenId);
    // Re-stores whatever is cached under the id, so only the expiry changes.
    return updateToken(tokenId, token, expirtime);
  }

  public boolean updateToken(String tokenId, Token token, Integer expirtime)
  {
    boolean flag = true;

    Date expirDate;
    if (expirtime == null) {
      flag = this.memcachedCache.replace(tokenId, token);
    } else {
      expirDate = DateUtils.addMinutes(new Date(), expirtime.intValue());
      flag = this.memcachedCache.replace(tokenId, token, expirDate);
    }

    if (!flag)
      throw ExceptionThrowUtil.obtainException(null, 10099);
    return flag;
  }
}
