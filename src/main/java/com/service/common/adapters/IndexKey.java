/*
 * Lets a caller hand an adapter a new index key string.
 */
package com.service.common.adapters;

public interface IndexKey {
    void setIndexKey(String colQuery);
}
