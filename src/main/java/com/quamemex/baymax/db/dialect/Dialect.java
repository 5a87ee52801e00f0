package com.quamemex.baymax.db.dialect;

/**
 * A SQL dialect. Encapsulates all database-specific methods.
 * 
 */
public interface Dialect {
    /**
     * Tells whether getLimitString can be used.
     */
    boolean supportsLimit();
    String getLimitString(String sql, int offset,int limit);
}
