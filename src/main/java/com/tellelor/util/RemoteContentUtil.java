package com.tellelor.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.tellelor.game.App;
import com.tellelor.game.callback.ArgCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Downloads remote content through a file cache in the external storage folder
 * (".tellelor/cache"; the user's home on desktop). A cached copy is kept for MAX_AGE_DAYS days.
 */
public class RemoteContentUtil
{
  private static final String CACHE_DIR = ".tellelor/cache";
  private static final int MAX_AGE_DAYS = 7;

  private RemoteContentUtil()
  {
  }

  /**
   * Passes the content of url to callback: at once from the cache when a copy is there, otherwise
   * after downloading and storing it, on the HTTP client's thread. A failed download gives null.
   */
  public static void getContent( String url, final ArgCallback<byte[]> callback ) throws Exception
  {
    final FileHandle file = Gdx.files.external( CACHE_DIR ).child( toFileName( url ) );

    if( file.exists() )
    {
      callback.call( file.readBytes() );
      return;
    }

    App.instance.loadUrlToByteArray( url, new ArgCallback<byte[]>()
    {
      @Override
      public void call( byte[] content ) throws Exception
      {
        if( content != null )
        {
          try
          {
            file.writeBytes( content, false );
          }
          catch( Exception e )
          {
            // the content is still handed over, only not cached
            e.printStackTrace();
          }
        }
        callback.call( content );
      }
    } );
  }

  /**
   * Deletes cached files older than MAX_AGE_DAYS days.
   */
  public static void removeOldContent() throws Exception
  {
    long oldest = System.currentTimeMillis() - MAX_AGE_DAYS * 24L * 60 * 60 * 1000;

    for( FileHandle file : Gdx.files.external( CACHE_DIR ).list() )
    {
      if( file.lastModified() < oldest )
      {
        file.delete();
      }
    }
  }

  /**
   * MD5 of the URL in hex, so any URL maps to a short, valid file name.
   */
  private static String toFileName( String url ) throws Exception
  {
    byte[] digest = MessageDigest.getInstance( "MD5" ).digest( url.getBytes( StandardCharsets.UTF_8 ) );
    StringBuilder sb = new StringBuilder( digest.length * 2 );
    for( byte b : digest )
    {
      sb.append( String.format( "%02x", b ) );
    }
    return sb.toString();
  }
}
