/*
 * Enumerates data type names: integer sizes, real numbers, JSON, strings, bytes, time values,
 * sets, enums and geometry.
 */
package me.fenritro.rAuth.libs.mysql.cj.xdevapi;

public enum Type {
    BIT,
    TINYINT,
    SMALLINT,
    MEDIUMINT,
    INT,
    BIGINT,
    FLOAT,
    DECIMAL,
    DOUBLE,
    JSON,
    STRING,
    BYTES,
    TIME,
    DATE,
    DATETIME,
    TIMESTAMP,
    SET,
    ENUM,
    GEOMETRY,
}
