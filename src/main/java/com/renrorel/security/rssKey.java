package com.renrorel.security;

import java.io.IOException;

import javax.crypto.SecretKey;

public class rssKey implements SecretKey
{
   byte[] key;

   public rssKey(String keys)
      throws IOException
   {
      key = new byte[8];

      for (int i=0; i<8; i++)
      {
         if (i >= keys.length())
            key[i] = 0x20;
         else
            key[i] = (byte)keys.charAt(i);
      }
   }

   public byte[] getEncoded() { return (byte[]) key.clone(); }
   public String getFormat()  { return new String("RAW"); }
   public String getAlgorithm() { return new String("DES"); }
}
