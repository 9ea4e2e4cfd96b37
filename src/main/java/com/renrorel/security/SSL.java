/*
 * Static helpers that create TLS client and server sockets. The plain client and server methods
 * use the JVM's default socket factories. getClientSocketAuth builds its own context from one JKS
 * file, used both as the client's key store and as its trust store.
 */
package com.renrorel.security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class SSL
{
   /* This returns an SSL socket connected to the given server
    */
   public static Socket getClientSocket(String server, int port)
      throws Exception
   {
      SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
      // The returned socket is already connected; the TLS handshake runs on first I/O or an
      // explicit startHandshake.
      return factory.createSocket(server,port);
   }

   /* This returns an SSL socket connected to the given server (authenticating as a client)
    */
   public static Socket getClientSocketAuth(String jks, String pw, String server, int port)
      throws Exception
   {
      char[] password = pw.toCharArray();
      SSLContext ctx = SSLContext.getInstance("TLS");
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      KeyStore ks = KeyStore.getInstance("JKS");
      // The same password opens the key store file and, in kmf.init, recovers the private keys, so
      // both must match it.
      ks.load(new FileInputStream(jks),password);
      kmf.init(ks,password);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(ks);
      // A null SecureRandom makes the context use its default source of randomness.
      ctx.init(kmf.getKeyManagers(),tmf.getTrustManagers(),null);
      SSLSocketFactory factory = ctx.getSocketFactory();
      return factory.createSocket(server,port);
   }

   /* This returns an SSL server socket listening on the given port
    */
   public static ServerSocket getServerSocket(int port)
      throws Exception
   {
      SSLServerSocketFactory factory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
      return factory.createServerSocket(port);
   }
}
