/*
 * Declares a deprecated socket factory: connect from host, port and properties, and hooks before
 * and after the handshake that each return a Socket.
 */
package me.fenritro.rAuth.libs.mysql.jdbc;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

@Deprecated
public interface SocketFactory {
    Socket afterHandshake() throws SocketException, IOException;

    Socket beforeHandshake() throws SocketException, IOException;

    Socket connect(String host, int portNumber, Properties pset) throws SocketException, IOException;

}
