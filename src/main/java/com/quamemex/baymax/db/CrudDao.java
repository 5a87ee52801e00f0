package com.quamemex.baymax.db;

import java.util.List;

/**
 * 带有增删改查方法的DAO接口
 *
 * @param <T>
 */
public interface CrudDao<T> extends BaseDao {
	
	/**
	 * 获取单条数据
	 * @param id
	 * @return
	 */
	public T get(String id);
	
	/**
	 * 获取单条数据
	 * @param entity
	 * @return
	 */
	public T get(T entity);
	
	/**
	 * 查询数据列表
	 * @param entity
	 * @return
	 */
	public List<T> findList(T entity);
	
	/**
	 * 查询所有数据列表
	 * @param entity
	 * @return
	 */
	public List<T> findAllList(T entity);
	
	/**
	 * 查询所有数据列表
	 * @see #findAllList(Object)
	 * @return
	 */
	@Deprecated
	public List<T> findAllList();
	
	/**
	 * 插入数据
	 * @param entity
	 */
	public int insert(T entity);
	
	/**
	 * 更新数据
	 * @param entity
	 */
	public int update(T entity);
	
	/**
	 * 删除数据
	 * @see #delete(Object)
	 * @param id
	 */
	@Deprecated
	public int delete(String id);
	
	/**
	 * 删除数据
	 * @param entity
	 */
	public int delete(T entity);

}
