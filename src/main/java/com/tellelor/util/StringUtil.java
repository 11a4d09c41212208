package com.tellelor.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for formatting numbers, dates and durations, and for replacing, splitting and
 * converting text. Numbers always use ',' for grouping and '.' for decimals.
 */
public class StringUtil
{
  private static final String MONEY_PATTERN = "#,##0";

  private StringUtil()
  {
  }

  /**
   * Groups thousands with ','; 19800 gives "19,800".
   */
  public static String formatMoney( long value )
  {
    return format( value, MONEY_PATTERN );
  }

  public static String formatLongMoney( long value )
  {
    return format( value, MONEY_PATTERN );
  }

  /**
   * Formats value with a DecimalFormat pattern such as "000" or "#,###".
   */
  public static String format( long value, String pattern )
  {
    return createDecimalFormat( pattern ).format( value );
  }

  /**
   * Formats value with a DecimalFormat pattern such as "#,###.##".
   */
  public static String format( double value, String pattern )
  {
    return createDecimalFormat( pattern ).format( value );
  }

  /**
   * Formats date with a SimpleDateFormat pattern such as "dd/MM/yyyy", in the local time zone; "" for
   * no date (a birthday not set).
   */
  public static String format( Date date, String pattern )
  {
    return date == null ? "" : new SimpleDateFormat( pattern, Locale.US ).format( date );
  }

  /**
   * Seconds as "mm:ss"; 75 gives "01:15".
   */
  public static String formatDuration( long seconds )
  {
    return String.format( Locale.US, "%02d:%02d", seconds / 60, seconds % 60 );
  }

  /**
   * Seconds as "HH:mm:ss"; 3675 gives "01:01:15".
   */
  public static String formatDurationWithHour( long seconds )
  {
    return String.format( Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60 );
  }

  /**
   * Replaces every occurrence of the literal text find; find is not a regular expression.
   */
  public static String replaceAll( String text, String find, String replacement )
  {
    return text.replace( find, replacement );
  }

  /**
   * Makes text from a user or the server safe for a Label with colour markup: '[' is doubled so
   * it shows as itself. null gives "".
   */
  public static String stripUserContent( String text )
  {
    if( text == null )
    {
      return "";
    }
    return text.replace( "[", "[[" );
  }

  public static String nvl( String value, String dflt )
  {
    return value != null ? value : dflt;
  }

  /**
   * Like nvl, but an empty value also gives dflt.
   */
  public static String nvlEx( String value, String dflt )
  {
    return value != null && !value.isEmpty() ? value : dflt;
  }

  public static List<String> toStringVector( String s )
  {
    return toStringVector( s, "," );
  }

  /**
   * Splits s at each occurrence of the literal delimiter and trims every token. null or "" gives
   * an empty list; "a,,b" gives "a", "" and "b".
   */
  public static List<String> toStringVector( String s, String delimiter )
  {
    List<String> tokens = new ArrayList<String>();
    if( s == null || s.isEmpty() )
    {
      return tokens;
    }

    int start = 0;
    int pos;
    while( ( pos = s.indexOf( delimiter, start ) ) >= 0 )
    {
      tokens.add( s.substring( start, pos ).trim() );
      start = pos + delimiter.length();
    }
    tokens.add( s.substring( start ).trim() );

    return tokens;
  }

  public static String[] toStringArray( String s, String delimiter )
  {
    List<String> tokens = toStringVector( s, delimiter );
    return tokens.toArray( new String[tokens.size()] );
  }

  /**
   * Two hex digits per byte; "0aff" gives { 10, -1 }.
   */
  public static byte[] hexStringToByteArray( String s )
  {
    byte[] data = new byte[s.length() / 2];
    for( int i = 0; i < data.length; i++ )
    {
      data[i] = (byte) Integer.parseInt( s.substring( 2 * i, 2 * i + 2 ), 16 );
    }
    return data;
  }

  public static byte[] base64StringToByteArray( String s )
  {
    return Base64.getDecoder().decode( s );
  }

  private static DecimalFormat createDecimalFormat( String pattern )
  {
    return new DecimalFormat( pattern, DecimalFormatSymbols.getInstance( Locale.US ) );
  }
}
