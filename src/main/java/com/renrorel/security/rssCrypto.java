/*
 * Block encryption with a key built from a password by rssKey, plus a text line form
 * "<count><space><hex>" that rssEncryptedReader decrypts line by line. The transformation defaults
 * to DES/ECB/NoPadding and can be replaced through a system property. An extra JCE provider, named
 * by another property, is registered and requested by name. encrypt and decrypt work one block at
 * a time and pad a short last block with spaces, so the original length must be carried
 * separately, as getEncrypted does.
 */
package com.renrorel.security;

import com.renrorel.util.rsuString;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;

public class rssCrypto
{
   Cipher     cipher;
   rssKey     key;
   InputStream is;
   OutputStream os;
   rsuString  strutil;

   public rssCrypto(String password)
      throws Exception
   {
      strutil = new rsuString();
      String prov = addProviders();
      key = new rssKey(password);
      String trans = System.getProperty("com.metamerge.securityTransformation");
      if (trans == null || trans.length() == 0)
         trans = "DES/ECB/NoPadding";
      // The provider is requested by the simple class name from addProviders, for example
      // "XProvider" for a class a.b.XProvider.
      if (prov != null)
         cipher = Cipher.getInstance(trans,prov);
      else
         cipher = Cipher.getInstance(trans);
   }

   /**
    * The count restores the original length, since decryption returns whole padded blocks. With
    * 8-byte blocks, "5 " followed by 16 hex digits decodes to 8 bytes, which are decrypted, and
    * the first 5 become the string. An odd trailing hex digit is dropped by the division by two.
    */
   public String getDecrypted(String data)
      throws Exception
   {
      // Expects <count><SP><data>, data being hex encoded
      int buffsiz = data.indexOf(" ");
      if (buffsiz < 0)
         throw new Exception("Expected <count><SP><data>");
      int count = Integer.parseInt(data.substring(0,buffsiz));
      data = data.substring(buffsiz+1);
      buffsiz = data.length()/2;
      int j=0;
      byte buff[] = new byte[buffsiz];
      for (int i=0;i<buff.length;i++)
      {
         buff[i] = rsuString.fromHex(data.substring(j,j+2));
         j+=2;
      }
      byte[] buff2 = decrypt(buff);
      return new String(buff2,0,count);
   }

   public String getEncrypted(byte data[])
      throws Exception
   {
      // The prefix is the plaintext length before padding, and the line ends with CRLF.
      StringBuffer buff = new StringBuffer(Integer.toString(data.length)+" ");
      data = encrypt(data);
      for (int i=0; i<data.length; i++)
         buff.append(rsuString.toHex(data[i]));
      buff.append("\r\n");
      return buff.toString();
   }
   
   public byte[] encrypt(byte[] data) throws Exception
   {
      int      k;
      int      len = data.length;
      int      remainder = 0;
      byte[]   buff;
      byte[]   result;
      int      blocksize = cipher.getBlockSize();

      // With 8-byte blocks, 13 bytes leave remainder 5, so result has 16 bytes, and the second
      // block is bytes 8 to 12 followed by three 0x20 spaces.
      remainder = len % blocksize;

      buff = new byte[blocksize];
      if (remainder != 0)
         result = new byte[len+(blocksize-remainder)];
      else
         result = new byte[len];

      cipher.init(Cipher.ENCRYPT_MODE, key);

      for (int i = 0; i < len; i += blocksize)
      {
         if (i + blocksize > len)
         {
            System.arraycopy(data,i,buff,0,len-i);
            for (k=len-i; k<buff.length; k++)
               buff[k] = 0x20;
         }
         else
            System.arraycopy(data,i,buff,0,blocksize);

         // Each doFinal handles exactly one block and writes it at offset i of result, so a
         // no-padding transformation never sees a partial block.
         cipher.doFinal(buff,0,blocksize,result,i);
      }
      return result;
   }

   public byte[] decrypt(byte[] data) throws Exception
   {
      int      k;
      int      len = data.length;
      int      remainder = 0;
      byte[]   decrypted;
      byte[]   result;
      int      blocksize = cipher.getBlockSize();

      remainder = len % blocksize;

      cipher.init(Cipher.DECRYPT_MODE, key);

      decrypted = new byte[blocksize];
      result = new byte[len];

      for (int j = 0; j < len; j += blocksize)
      {
         if (j + blocksize > len)
         {
            System.arraycopy(data,j,decrypted,0,len-j);
            for (k=len-j; k<decrypted.length; k++)
               decrypted[k] = 0x20;
         }
         else
            System.arraycopy(data,j,decrypted,0,blocksize);

         cipher.doFinal(decrypted,0,blocksize,result,j);
      }
      return result;
   }

   /**
    * Registers the provider class named by the system property and returns the text after its last
    * dot. Returns null when the property is unset or empty; class loading and instantiation errors
    * propagate.
    */
   private String addProviders()
      throws Exception
   {
      String provider = System.getProperty("com.metamerge.securityProvider");
      if (provider != null && provider.length() > 0)
      {
         Security.addProvider((Provider)Class.forName(provider).newInstance());
         return provider.substring(provider.lastIndexOf('.')+1);
      }
      return null;
   }
}
