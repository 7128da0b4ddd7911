/*
 * Adapts a protocol warning to the xdevapi Warning type; each getter forwards to the wrapped
 * warning given at construction.
 */
package me.fenritro.rAuth.libs.mysql.cj.xdevapi;

public class WarningImpl implements Warning {
    private me.fenritro.rAuth.libs.mysql.cj.protocol.Warning message;

    public WarningImpl(me.fenritro.rAuth.libs.mysql.cj.protocol.Warning message) {
        this.message = message;
    }

    @Override
    public int getLevel() {
        return this.message.getLevel();
    }

    @Override
    public long getCode() {
        return this.message.getCode();
    }

    @Override
    public String getMessage() {
        return this.message.getMessage();
    }
}
