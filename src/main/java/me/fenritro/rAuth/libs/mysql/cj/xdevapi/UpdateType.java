/*
 * Enumerates update operation kinds: set, item edits, array inserts or appends, and merges.
 */
package me.fenritro.rAuth.libs.mysql.cj.xdevapi;

public enum UpdateType {
    SET,
    ITEM_REMOVE,
    ITEM_SET,
    ITEM_REPLACE,
    ITEM_MERGE,
    ARRAY_INSERT,
    ARRAY_APPEND,
    MERGE_PATCH,
}
