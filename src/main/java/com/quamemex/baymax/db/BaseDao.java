package com.quamemex.baymax.db;

/**
 * DAO标记接口
 */
public interface BaseDao {

}
