/*
 * Reads text written by rssEncryptedWriter, or lines in rssCrypto's count-and-hex form; a key must
 * be set with useKey or setKey first. prefetch checks the plain signature, then decrypts the whole
 * rest of the stream. It also requires the first decrypted line to be the signature. After that,
 * readLine serves lines from the decrypted text. Without prefetch, each underlying line is
 * decrypted on its own with getDecrypted.
 */
package com.renrorel.security;

import com.renrorel.exceptions.PasswordException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.security.Provider;
import java.security.Security;

public class rssEncryptedReader extends BufferedReader
{
   rssCrypto  crypto;
   InputStream input;
   StringBuffer sb;
   BufferedReader reader;

   public rssEncryptedReader(InputStream in)
   {
      super(new InputStreamReader(in));
      input = in;
   }

   /**
    * Both prefetch, through input, and readLine without prefetch, through the buffer, consume r,
    * so a stream must use only one of the two reading modes.
    */
   public rssEncryptedReader(Reader r)
   {
      super(r);
      // Each character read stands for the byte of the same value
      input = new InputStream()
      {
         public int read() throws IOException { return r.read(); }
      };
   }

   public void prefetch()
      throws Exception
   {
      byte[] buffer = new byte[1024];
      int    count;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      sb = new StringBuffer();
      String header = rssEncryptedWriter.SIGNATURE;
      int i;
      // The plain signature must match character by character at the very start; end of stream
      // reads as -1 and also fails the match.
      for (i=0;i<header.length(); i++)
         if (header.charAt(i) != input.read())
            throw new Exception("Bad signature in input stream");

      // The whole remainder is read into memory before it is decrypted in one pass.
      while ((count=input.read(buffer)) > 0)
         bos.write(buffer,0,count);

      byte[] buff = bos.toByteArray();
      buff = crypto.decrypt(buff);
      String str = new String(buff);
      reader = new BufferedReader(new StringReader(str));

      // The first decrypted line must be the signature, otherwise the key was wrong
      str = reader.readLine();
      // readLine drops the CRLF, so it is added back before comparing. With the default NoPadding
      // transformation, a wrong key gives garbage text here rather than an exception, and this
      // check turns that into PasswordException.
      if (!(str+"\r\n").equals(header))
         throw new PasswordException("Incorrect password");
   }   

   public void useKey(String key)
      throws Exception
   {
      addProviders();
      crypto = new rssCrypto(key);
   }

   public void setKey(rssCrypto cc)
      throws Exception
   {
      addProviders();
      crypto = cc;
   }   

   public String readLine() throws IOException
   {
      if (reader != null)
         return reader.readLine();

      String s = super.readLine();
      if (s == null)
         return null;
      try
      {
         s = crypto.getDecrypted(s);
	 // A CRLF that was part of the encrypted plaintext is removed, so callers get lines without
	 // terminators, as from BufferedReader.
	 if (s.endsWith("\r\n"))
	    s = s.substring(0,s.length()-2);
	 return s;
      } 
      catch (Exception e)
      {
         e.printStackTrace();
	 throw new IOException("readLine: "+e);
      }
   }
      
   /**
    * rssCrypto's constructor registers the same provider again; Security.addProvider returns -1
    * for a provider already installed.
    */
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
