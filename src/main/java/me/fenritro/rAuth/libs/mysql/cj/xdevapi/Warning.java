/*
 * Re-exposes the protocol Warning under the xdevapi package, adding no members.
 */
package me.fenritro.rAuth.libs.mysql.cj.xdevapi;

public interface Warning extends me.fenritro.rAuth.libs.mysql.cj.protocol.Warning {}
