/*
 * Declares a chainable update: set, where, orderBy and limit each return an UpdateStatement, and
 * the Statement parent types its result as Result.
 */
package me.fenritro.rAuth.libs.mysql.cj.xdevapi;

import java.util.Map;

public interface UpdateStatement extends Statement<UpdateStatement, Result> {
    UpdateStatement set(Map<String, Object> document);

    UpdateStatement set(String documentPath, Object value);

    UpdateStatement where(String searchCondition);

    UpdateStatement orderBy(String... sortFields);

    UpdateStatement limit(long limit);
}
