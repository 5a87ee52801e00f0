/*
 * Wraps a MemcacheSession so that session calls do not throw. Each call is delegated and logged at
 * debug level when that level is enabled. Any exception is reduced to an info log, with a fallback
 * result of null, an empty list or nothing. A shared instance lives in a static field that only
 * setMemcacheSessionService fills, and getInstance fails until that setter has run, as its error
 * message says, through Spring config. The backing MemcacheSession arrives through @Autowired or
 * setmemcacheSession.
 */
package com.quamemex.baymax.session;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class MemcacheSessionService {
	private static final Logger logger = LogManager.getLogger(MemcacheSessionService.class);
	
	/**
	 * If neither injection nor setmemcacheSession sets this, every call hits a null pointer, and
	 * the catch blocks log it and return the fallback result.
	 */
	@Autowired
	private MemcacheSession memcacheSession;
	/**
	 * Static, so it is shared across all instances; it stays null until setMemcacheSessionService
	 * is called.
	 */
	private static MemcacheSessionService memcacheSessionService;

	/**
	 * 单例模式获得本类实例
	 * @return
	 */
	public static MemcacheSessionService getInstance() {
		// Throws rather than creating an instance, since a new object here would have no
		// MemcacheSession.
		if (memcacheSessionService == null) {
			logger.error("[MemcacheSessionService] need initialize in spring config");
			throw new RuntimeException(
					"[MemcacheSessionService] have not initialized!");
		}
		return memcacheSessionService;
	}

	/**
	 *  删除session
	 * @param sessionID session名称
	 */
	public void deleteSession(String sessionID){
		try {
			memcacheSession.delete(sessionID);
		    // The debug line comes after the delete, so it is written only when the delete did not
		    // throw.
		    if(logger.isDebugEnabled()) {
		    	logger.debug("delete session:session ID:{}",sessionID);
		    }
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
		
	}

	/**
	 * 获得attribute的值
	 * @param sessionID session名称
	 * @param name attribute名称
	 * @return
	 */
	public Object getAttribute(String sessionID, String name) {
		// A null, empty or whitespace-only name returns null without touching the cache. The same
		// guard appears in removeAttribute, getValue and removeValue, but not in setAttribute or
		// putValue.
		if (name == null || name.trim().length() == 0) {
			return null;
		}
		try {
			if(logger.isDebugEnabled()) {
		    	logger.debug("get attribute:session ID:{};attribute name:{}",sessionID,name);
		    }
			return memcacheSession.getAttribute(sessionID, name);
		} catch (Exception e) {
			logger.info(e.getMessage());
			return null;
		}
		
	}

	/**
	 * 获得所有attribute
	 * @param sessionID session名称
	 * @return
	 */
	public List<AttributeBean> getAttributes(String sessionID) {
		try {
			if(logger.isDebugEnabled()) {
		    	logger.debug("get attribute:session ID:{}",sessionID);
		    }
			return memcacheSession.getAttributeBean(sessionID);
		} catch (Exception e) {
			logger.info(e.getMessage());
			// On failure this returns an empty list, while getAttributeNames returns null, so
			// callers must handle both.
			return new ArrayList<AttributeBean>();
		}
		
	}

	/**
	 * 删除attribute的值
	 * @param sessionID session名称
	 * @param name attribute名称
	 */
	public void removeAttribute(String sessionID, String name) {
		if (name == null || name.trim().length() == 0) {
			return;
		}
		try {
			
			memcacheSession.removeAttribute(sessionID, name);
		    if(logger.isDebugEnabled()) {
		    	logger.debug("remove attribute:session ID:{};attribute name:{}",sessionID,name);
		    }
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
		
	}

	/**
	 * 获取属性名称集合
	 * @param sessionID session名称
	 * @return
	 */
	public List<String> getAttributeNames(String sessionID) {
		try {
			if(logger.isDebugEnabled()) {
		    	logger.debug("get attributeNames:session ID:{}",sessionID);
		    }
			return memcacheSession.getAttributeNames(sessionID);
		} catch (Exception e) {
			logger.info(e.getMessage());
			return null;
		}
		
	}

	
	/**
	 * 添加或更新一个attribute
	 * @param sessionID session名称
	 * @param key attribute 名称
	 * @param obj attribute 值
	 */
	@SuppressWarnings("unchecked")
	public void setAttribute(String sessionID, String key, Object obj) {
		// The bean is built outside the try, so an exception from its constructor is not caught
		// here.
		AttributeBean attribute = new AttributeBean(key, obj);
		try {
			
			memcacheSession.setAttribute(sessionID, attribute);
			if(logger.isDebugEnabled()) {
			    logger.debug("set attribute:session ID:{};attribute name:{}",sessionID,key);
				
			}
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
	}

	
	
	/**
	 * 刷新session，重新设置过期时间
	 * @param name session名称
	 */
	public void refreshSession(String name){
		try {
			memcacheSession.refresh(name);
			if(logger.isDebugEnabled()) {
				logger.debug("refresh session ID:{}", name);
			}
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
	}
	
	/**
	 * 设置一个本类的实例
	 * @param memcacheSessionService
	 */
	public void setMemcacheSessionService(MemcacheSessionService memcacheSessionService) {
		// An instance method that writes the static field, so whichever object calls it last
		// becomes the shared instance.
		MemcacheSessionService.memcacheSessionService = memcacheSessionService;
	}

	/**
	 * 设置memcacheSession
	 */
	public void setmemcacheSession(MemcacheSession memcacheSession){
		this.memcacheSession = memcacheSession;
	}
	
	
	
	/**
	 * 获得session最后的生存时间
	 * @param sessionID session名称
	 * @return
	 */
	public Long getLastAccessdTime(String sessionID){
		try {
			if(logger.isDebugEnabled()) {
				logger.debug("get lastAccessTime session ID:{}", sessionID);
			}
			return memcacheSession.lastAccessTime(sessionID);
		} catch (Exception e) {
			logger.info(e.getMessage());
			// A failed lookup also returns null, so callers cannot tell it apart from a null
			// returned by the cache.
			return null;
		}
	}


    /**
     * getValue
     * @param sessionID session名称
     * @param name attribute名称
     * @return
     */
    public Object getValue(String sessionID, String name) {
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        try {
            if(logger.isDebugEnabled()) {
                logger.debug("get Value:session ID:{};Value name:{}",sessionID,name);
            }
            return memcacheSession.getValue(sessionID, name);
        } catch (Exception e) {
            logger.info(e.getMessage());
            return null;
        }
    }

    /**
     * putValue
     * @param sessionID session名称
     * @param name attribute 名称
     * @param value attribute 值
     * @param expiryTime 过期时间,不需要的话给null
     */
    public void putValue(String sessionID, String name,Object value, Date expiryTime ) {
        try {
            memcacheSession.putValue(sessionID,name,value, expiryTime);
            if(logger.isDebugEnabled()) {
                logger.debug("put Value:session ID:{};attribute name:{}",sessionID,name);
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
    }

    /**
     *  removeValue
     * @param sessionID session名称
     * @param name attribute名称
     */
    public void removeValue(String sessionID, String name) {
        if (name == null || name.trim().length() == 0) {
            return;
        }
        try {

            memcacheSession.removeValue(sessionID, name);
            if(logger.isDebugEnabled()) {
                logger.debug("remove Value:session ID:{};Value name:{}",sessionID,name);
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
        }

    }

}
