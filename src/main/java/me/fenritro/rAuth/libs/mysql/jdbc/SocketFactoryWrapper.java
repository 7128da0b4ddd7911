/*
 * Adapts a deprecated SocketFactory to the protocol SocketFactory interface on top of the standard
 * factory. connect hands the property set to the wrapped factory as plain Properties and keeps the
 * socket in the inherited rawSocket field; the TLS handshake stays with the parent, and the
 * handshake hooks forward to the wrapped factory.
 */
package me.fenritro.rAuth.libs.mysql.jdbc;

import java.io.Closeable;
import java.io.IOException;

import me.fenritro.rAuth.libs.mysql.cj.conf.PropertySet;
import me.fenritro.rAuth.libs.mysql.cj.log.Log;
import me.fenritro.rAuth.libs.mysql.cj.protocol.ServerSession;
import me.fenritro.rAuth.libs.mysql.cj.protocol.SocketConnection;
import me.fenritro.rAuth.libs.mysql.cj.protocol.StandardSocketFactory;

/**
 * Wraps one of the deprecated {@link SocketFactory} instances in the new interface.
 */
public class SocketFactoryWrapper extends StandardSocketFactory implements me.fenritro.rAuth.libs.mysql.cj.protocol.SocketFactory {

    SocketFactory socketFactory;

    public SocketFactoryWrapper(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    @Override
    public <T extends Closeable> T connect(String host, int portNumber, PropertySet propSet, int loginTimeout) throws IOException {
        this.rawSocket = this.socketFactory.connect(host, portNumber, propSet.exposeAsProperties());
        // Unchecked cast to whatever T the caller expects; if the Socket does not fit that type,
        // the ClassCastException surfaces at the caller's assignment.
        return (T) this.rawSocket;
    }

    @Override
    public <T extends Closeable> T performTlsHandshake(SocketConnection socketConnection, ServerSession serverSession, Log log) throws IOException {
        return super.performTlsHandshake(socketConnection, serverSession, log);
    }

    @Override
    public void beforeHandshake() throws IOException {
        // The legacy hook's Socket result is dropped, since this hook returns nothing.
        this.socketFactory.beforeHandshake();
    }

    @Override
    public void afterHandshake() throws IOException {
        this.socketFactory.afterHandshake();
    }
}
