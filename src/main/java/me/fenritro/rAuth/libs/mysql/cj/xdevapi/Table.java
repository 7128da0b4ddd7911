/*
 * Declares table operations that return builders for insert, select, update and delete, plus a
 * long count and a view check.
 */
package me.fenritro.rAuth.libs.mysql.cj.xdevapi;

import java.util.Map;

public interface Table extends DatabaseObject {
    InsertStatement insert();

    InsertStatement insert(String... columns);

    InsertStatement insert(Map<String, Object> row);

    SelectStatement select(String... fields);

    UpdateStatement update();

    DeleteStatement delete();

    long count();

    boolean isView();
}
