/*
 * Keeps per-session attributes in a memcached client by reading the whole attribute list, changing
 * it and writing it back under the session ID, so every change rewrites the full list. save writes
 * that list and the current time with one shared expiry sessionTimeout minutes ahead, and refresh
 * passes it the unchanged list to extend both keys together. Single values under their own keys
 * are handled apart, and delete and refresh leave them alone. memcachedCache must be set before
 * any other call.
 */
package com.quamemex.baymax.session;

import com.quamemex.baymax.memcache.client.MemcachedCache;
import com.quamemex.baymax.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 基于 MemcachedCache 的 session 存储。
 * 一个 session 的属性列表存于 sessionID 下，最后访问时间存于 sessionID + "_lastAccessTime" 下，
 * 两者随每次写入或刷新延长 sessionTimeout 分钟；单值存于 sessionID + "_" + name 下，过期时间由调用方给定。
 */
public class MemcacheSession {

	private static final String LAST_ACCESS_TIME = "_lastAccessTime";

	private MemcachedCache memcachedCache;

	/** session 有效时长（分钟） */
	private int sessionTimeout = 30;

	public void setMemcachedCache(MemcachedCache memcachedCache) {
		this.memcachedCache = memcachedCache;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	/**
	 * Single values stored with putValue are not removed here; they last until their own expiry or
	 * removeValue.
	 */
	public void delete(String sessionID) {
		memcachedCache.delete(sessionID);
		memcachedCache.delete(sessionID + LAST_ACCESS_TIME);
	}

	public Object getAttribute(String sessionID, String name) {
		// Returns null both for a missing name and for a stored null value; a null name throws
		// from equals.
		for (AttributeBean bean : getAttributeBean(sessionID)) {
			if (name.equals(bean.getName())) {
				return bean.getValue();
			}
		}
		return null;
	}

	/**
	 * An empty list when the session holds nothing.
	 */
	@SuppressWarnings("unchecked")
	public List<AttributeBean> getAttributeBean(String sessionID) {
		List<AttributeBean> list = (List<AttributeBean>) memcachedCache.get(sessionID);
		return list == null ? new ArrayList<AttributeBean>() : list;
	}

	/**
	 * Adds the attribute, replacing one of the same name.
	 */
	public void setAttribute(String sessionID, AttributeBean attribute) {
		List<AttributeBean> list = getAttributeBean(sessionID);
		// Drops every bean of that name first, so names stay unique in the list.
		remove(list, attribute.getName());
		list.add(attribute);
		save(sessionID, list);
	}

	public void removeAttribute(String sessionID, String name) {
		List<AttributeBean> list = getAttributeBean(sessionID);
		// Writes back only when something was removed, so removing an absent name neither rewrites
		// the list nor extends the session.
		if (remove(list, name)) {
			save(sessionID, list);
		}
	}

	public List<String> getAttributeNames(String sessionID) {
		List<String> names = new ArrayList<String>();
		for (AttributeBean bean : getAttributeBean(sessionID)) {
			names.add(bean.getName());
		}
		return names;
	}

	/**
	 * Renews the expiry and the last access time of a stored session.
	 */
	public void refresh(String sessionID) {
		Object list = memcachedCache.get(sessionID);
		// An unknown or expired session is not recreated.
		if (list != null) {
			save(sessionID, list);
		}
	}

	/**
	 * Milliseconds of the last write or refresh; null for an unknown session.
	 */
	public Long lastAccessTime(String sessionID) {
		return (Long) memcachedCache.get(sessionID + LAST_ACCESS_TIME);
	}

	public Object getValue(String sessionID, String name) {
		return memcachedCache.get(sessionID + "_" + name);
	}

	/**
	 * A null expiry stores the value without one.
	 */
	public void putValue(String sessionID, String name, Object value, Date expiry) {
		if (expiry == null) {
			memcachedCache.set(sessionID + "_" + name, value);
		} else {
			memcachedCache.set(sessionID + "_" + name, value, expiry);
		}
	}

	public void removeValue(String sessionID, String name) {
		memcachedCache.delete(sessionID + "_" + name);
	}

	private void save(String sessionID, Object list) {
		// Example: with sessionTimeout 30, a call at time T gives both keys an expiry of T plus 30
		// minutes.
		Date expiry = DateUtils.addMinutes(new Date(), sessionTimeout);
		memcachedCache.set(sessionID, list, expiry);
		memcachedCache.set(sessionID + LAST_ACCESS_TIME, Long.valueOf(System.currentTimeMillis()), expiry);
	}

	private static boolean remove(List<AttributeBean> list, String name) {
		boolean removed = false;
		for (Iterator<AttributeBean> it = list.iterator(); it.hasNext();) {
			if (name.equals(it.next().getName())) {
				it.remove();
				removed = true;
			}
		}
		return removed;
	}
}
