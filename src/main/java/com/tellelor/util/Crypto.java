/*
 * Encrypts a string with AES under the constant KEY and writes the bytes as Base64; decrypt undoes
 * both steps, so decrypt(encrypt(s)) returns s.
 */
package com.tellelor.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible string cipher: AES with a fixed key, written as Base64 so the result is printable
 * ASCII.
 */
public class Crypto
{
  private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
  private static final SecretKeySpec KEY =
    new SecretKeySpec( "tellelor.client!".getBytes( StandardCharsets.US_ASCII ), "AES" );

  private Crypto()
  {
  }

  public static String encrypt( String text ) throws Exception
  {
    // A new Cipher per call keeps calls from sharing cipher state.
    Cipher cipher = Cipher.getInstance( TRANSFORMATION );
    cipher.init( Cipher.ENCRYPT_MODE, KEY );
    return Base64.getEncoder().encodeToString( cipher.doFinal( text.getBytes( StandardCharsets.UTF_8 ) ) );
  }

  public static String decrypt( String text ) throws Exception
  {
    Cipher cipher = Cipher.getInstance( TRANSFORMATION );
    cipher.init( Cipher.DECRYPT_MODE, KEY );
    // Input that is not Base64 throws IllegalArgumentException; bytes that do not decrypt to valid
    // padding throw BadPaddingException.
    return new String( cipher.doFinal( Base64.getDecoder().decode( text ) ), StandardCharsets.UTF_8 );
  }
}
