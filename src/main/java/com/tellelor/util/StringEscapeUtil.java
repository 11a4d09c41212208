package com.tellelor.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers for URL encoding and for Java escape sequences.
 */
public class StringEscapeUtil
{
  private StringEscapeUtil()
  {
  }

  /**
   * Encodes s for a URL query, as UTF-8.
   */
  public static String escapeUrl( String s )
  {
    return URLEncoder.encode( s, StandardCharsets.UTF_8 );
  }

  /**
   * Turns \n, \t, \r, \\, \", \' and \\uXXXX into the characters they stand for. Any other
   * escaped character stands for itself, and a trailing backslash is kept.
   */
  public static String unescapeJava( String s )
  {
    if( s.indexOf( '\\' ) < 0 )
    {
      return s;
    }

    int len = s.length();
    StringBuilder sb = new StringBuilder( len );

    for( int i = 0; i < len; i++ )
    {
      char c = s.charAt( i );
      if( c != '\\' || i + 1 == len )
      {
        sb.append( c );
        continue;
      }

      c = s.charAt( ++i );
      switch( c )
      {
        case 'n':
          sb.append( '\n' );
          break;

        case 't':
          sb.append( '\t' );
          break;

        case 'r':
          sb.append( '\r' );
          break;

        case 'u':
          sb.append( (char) Integer.parseInt( s.substring( i + 1, i + 5 ), 16 ) );
          i += 4;
          break;

        default:
          sb.append( c );
          break;
      }
    }

    return sb.toString();
  }
}
