/*
 * Collects written text in memory and, on close, writes the plain signature, then the signature
 * encrypted, then the encrypted text, which is the layout rssEncryptedReader.prefetch expects.
 * Text reaches the buffer through write(String) and newLine, and a key must be set before close.
 */
package com.renrorel.security;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.Provider;
import java.security.Security;

public class rssEncryptedWriter extends BufferedWriter
{
   /**
    * With the default DES transformation these 16 bytes fill exactly two 8-byte blocks, so the
    * encrypted copy needs no padding and the text that follows starts on a block boundary.
    */
   public static final String SIGNATURE = "{AS ENCRYPTED}\r\n";

   rssCrypto  crypto;
   ByteArrayOutputStream bos = new ByteArrayOutputStream();
   OutputStream output;

   public rssEncryptedWriter(OutputStream op)
   {
      super(new OutputStreamWriter(op));
      output = op;
   }

   public rssEncryptedWriter(Writer r)
   {
      super(r);
      // Each byte goes to the writer as the character of the same value
      output = new OutputStream()
      {
         // The mask keeps each byte in 0 to 255, so it becomes the character of the same value
         // that the reader's Reader-based input turns back into that byte.
         public void write(int b) throws IOException { r.write(b & 0xff); }
         public void close() throws IOException { r.close(); }
      };
   }

   public void useKey(String key)
      throws Exception
   {
      addProviders();
      crypto = new rssCrypto(key);
   }

   public void setKey(rssCrypto cc)
   {
      try
      {
         addProviders();
      } 
      catch (Exception e)
      {
      }

      crypto = cc;
   }

   public void write(String str)
      throws IOException
   {
      // getBytes uses the platform default charset.
      bos.write(str.getBytes());
   }

   public void newLine()
      throws IOException
   {
      write("\r\n");
   }
   
   public void close()
      throws IOException
   {
      byte[] data = null;
      byte[] signature = null;
      try
      {
         // Signature and text are encrypted separately, but the reader decrypts them together as
         // one buffer, which works because the signature fills whole blocks.
         data = crypto.encrypt(bos.toByteArray());
	 signature = crypto.encrypt(SIGNATURE.getBytes());
      }
      catch (Exception e)
      {
         throw new IOException(e.toString());
      }

      // The output goes straight to the underlying stream, bypassing BufferedWriter, and
      // output.close closes that stream.
      output.write(SIGNATURE.getBytes());
      output.write(signature);
      output.write(data);
      output.close();
   }
      
   private void addProviders()
      throws Exception
   {
      String provider = System.getProperty("com.metamerge.securityProvider");
      if (provider != null && provider.length() > 0)
      {
         Security.addProvider((Provider)Class.forName(provider).newInstance());
      }
   }
}
