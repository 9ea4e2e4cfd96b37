/*
 * Runs as the handler's thread: opens a plain or TLS server socket on the "port" setting, then
 * serves one connection at a time, each wrapped in an event entry whose tcp.socket property the
 * actions read from and write to. Any exception, including a port that is not a number, ends the
 * loop through exitProcess; the server socket is then closed and close runs.
 */
package com.renrorel.switchboard;

import com.renrorel.entry.Entry;
import com.renrorel.security.SSL;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * Event handler on a TCP port (TLS when ssl is "true"): each connection is an event with
 * property tcp.socket, dispatched to the actions and closed afterwards.
 */
public class TCPSwitchboard extends Switchboard {

  public void run() {
    ServerSocket server = null;
    try {
      int port = Integer.parseInt( (String) getParam("port"));
      if ("true".equals(getParam("ssl"))) {
        server = SSL.getServerSocket(port);
      }
      else {
        server = new ServerSocket(port);
      }
      logmsg("Listening on port " + port);

      // exitRequested is checked only between connections because accept blocks, so a Terminate
      // Handler action takes effect once its own connection has been served.
      while (!exitRequested()) {
        Socket socket = server.accept();
        Entry event = new Entry();
        event.setProperty("tcp.socket", socket);
        try {
          dispatchEvent(event);
        }
        finally {
          // Closing here, even when dispatch throws, is what ends the peer's read of the answer.
          socket.close();
        }
      }
    }
    catch (Exception e) {
      exitProcess(e);
    }
    try {
      if (server != null) {
        server.close();
      }
    }
    catch (Exception e) {}
    close();
  }

  public String getVersion() {
    return "TCPSwitchboard 1.0";
  }

}
