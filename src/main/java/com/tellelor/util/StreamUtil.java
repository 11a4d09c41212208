package com.tellelor.util;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for reading and closing streams.
 */
public class StreamUtil
{
  private StreamUtil()
  {
  }

  /**
   * Reads exactly size bytes. Throws EOFException when the stream ends first.
   */
  public static byte[] getFixedSizeBuffer( InputStream in, int size ) throws IOException
  {
    byte[] buffer = new byte[size];
    int offset = 0;

    while( offset < size )
    {
      int count = in.read( buffer, offset, size - offset );
      if( count < 0 )
      {
        throw new EOFException( size + " bytes expected, " + offset + " read" );
      }
      offset += count;
    }

    return buffer;
  }

  /**
   * Closes c if it is not null, ignoring any error.
   */
  public static void safeClose( Closeable c )
  {
    if( c == null )
    {
      return;
    }

    try
    {
      c.close();
    }
    catch( IOException e )
    {
      // nothing left to do with a stream that fails to close
    }
  }
}
