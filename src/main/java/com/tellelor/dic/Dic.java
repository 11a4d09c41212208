/*
 * Parses a tab-indented text format into a tree of DicNode entries, with this Dic as the root.
 * Each line that is not blank and does not start with # becomes a node whose depth is its count of
 * leading tabs. A line is either a bare name or a name, '=', a type character and a value. The
 * recursive load reads lines once. It adds siblings at the same depth, descends into the last
 * added node when depth rises by one, and hands a shallower line back up to the ancestor call
 * whose depth matches. A shared holder counts line numbers so that parse errors can report where
 * they failed.
 */
package com.tellelor.dic;

import com.tellelor.util.IntegerHolder;
import com.tellelor.util.StringEscapeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The Dic is both the parser and the root node, and every parsed node is constructed with it as
 * argument.
 */
public class Dic extends DicNode
{
  private static final String COMMENT_SYMBOL = "#";
  private static final char LONG_STRING_SYMBOL = ':';
  private static final String BEGIN_SYMBOL = ":{";
  private static final char REF_SYMBOL = '>';
  private static final char VAL_SYMBOL = '=';
  /**
   * SEPARATOR_SYMBOL and VAL_SYMBOL are the same character, so a plain value is written as
   * name==value: the first '=' splits the name from the value and the second marks the type.
   */
  private static final char SEPARATOR_SYMBOL = '=';
  /**
   * Only tabs count toward depth; leading spaces are trimmed from the name but add no level.
   */
  private static final char NEXT_LEVEL_SYMBOL = '\t';
  private static final String END_SYMBOL = ":}";

  private Dic()
  {
    root = this;
  }

  public Dic( InputStream in ) throws IOException
  {
    // Bytes are decoded as UTF-8 whatever the platform default is.
    this( new InputStreamReader( in, "utf-8" ) );
  }

  public Dic( Reader in ) throws IOException
  {
    this();
    load( new BufferedReader( in ) );
  }

  /**
   * Resets the root fields before parsing so the tree holds only what this reader supplies; the
   * top call starts at depth 0 with this as parent.
   */
  private void load( BufferedReader reader ) throws IOException
  {
    root = this;
    name = null;
    value = null;
    children = null;

    IntegerHolder lineNumber = new IntegerHolder( 0 );
    IntegerHolder levelHolder = new IntegerHolder( 0 );
    DicNode first = load( reader, lineNumber, this, levelHolder );

    // A non-null result is a node the recursion returned without attaching, so it is added under
    // the root here.
    if( first != null )
    {
      addChild( first );
    }
  }

  /**
   * Reads lines until end of input or until a line is shallower than levelHolder.value. Nodes at
   * that depth are added to parent. A line one deeper goes under the last child of parent, and a
   * recursive call reads the rest of that subtree. A shallower line's node is left unattached,
   * levelHolder is set to its depth and the node is returned, so the caller whose depth matches
   * can attach it. Returns null at end of input.
   */
  private DicNode load(
    BufferedReader reader,
    IntegerHolder lineNumber, DicNode parent,
    IntegerHolder levelHolder )
    throws IOException
  {
    DicNode node;
    int level;
    String line;

    for( ; ; )
    {
      line = getLine( reader, lineNumber );

      if( line == null )
      {
        return null;
      }

      String trimmed = line.trim();
      if( trimmed.isEmpty() )
      {
        continue;
      }

      if( trimmed.startsWith( COMMENT_SYMBOL ) )
      {
        continue;
      }

      node = new DicNode( this );
      // the level is counted on the raw line, before the leading tabs are trimmed
      level = getLineLevel( line );
      // indexOf finds the first '=', so a name cannot contain '='. A line such as key= with
      // nothing after the separator gets a name but no value, and no type is set here.
      int pos = trimmed.indexOf( SEPARATOR_SYMBOL );

      if( pos < 0 )
      {
        node.name = trimmed;
      }
      else
      {
        node.name = trimmed.substring( 0, pos ).trim();

        if( trimmed.length() > pos + 1 )
        {
          char valType = trimmed.charAt( pos + 1 );
          switch( valType )
          {
            case LONG_STRING_SYMBOL:
              // long string
              node.type = 3;

              // The line right after the header must trim to ':{'; otherwise an IOException names
              // the line.
              String beginLine = getLine( reader, lineNumber );
              if( beginLine == null || !beginLine.trim().equals( BEGIN_SYMBOL ) )
              {
                throw new IOException(
                  "Begin symbol ('" + BEGIN_SYMBOL
                    + "') expected, line " + lineNumber.value
                    + ": " + beginLine );
              }

              StringBuilder strBuilder = new StringBuilder();
              int cpLevel = 0;

              for( ; ; )
              {
                line = getLine( reader, lineNumber );
                // End of input also ends this loop, and the null check after it turns that into a
                // missing-end error.
                if( line == null || line.trim().equals( END_SYMBOL ) )
                {
                  break;
                }

                // Strips at most level + 1 leading tabs and stops at the first other character, so
                // content indented deeper keeps its extra tabs. Example: for a node at level 1,
                // the line "\t\t\tabc" gives cpLevel 1, i stops at 2, and "\tabc" is appended. An
                // empty line gives cpLevel -1 and is kept as an empty line.
                cpLevel = Math.min( level, line.length() - 1 );
                int i;
                for( i = 0; i <= cpLevel; i++ )
                {
                  if( line.charAt( i ) != NEXT_LEVEL_SYMBOL )
                  {
                    break;
                  }
                }

                strBuilder.append( line.substring( i ) );
                strBuilder.append( "\n" );
              }

              if( line == null )
              {
                throw new IOException( "End symbol ('" + END_SYMBOL + "') expected, line " + lineNumber.value );
              }

              // Drops the newline appended after the last content line; a block with no lines
              // gives an empty string.
              if( strBuilder.length() > 0 )
              {
                node.value = strBuilder.substring( 0, strBuilder.length() - 1 );
              }
              else
              {
                node.value = "";
              }
              break;

            case VAL_SYMBOL:
              // The value starts two characters after the separator, which skips the type
              // character. For color==red, pos is 5 and the value is red; Java-style escapes are
              // then unescaped.
              node.value = trimmed.substring( pos + 2 );
              node.value = StringEscapeUtil.unescapeJava( node.value );
              // plain string
              node.type = 0;
              break;

            case REF_SYMBOL:
              node.value = trimmed.substring( pos + 2 );
              node.value = StringEscapeUtil.unescapeJava( node.value );
              // reference
              node.type = 1;
              break;

            default:
              throw new IOException(
                "Type of value not supported, line " + lineNumber.value + ": " + line );
          }
        }
      }

      if( level == levelHolder.value )
      {
        parent.addChild( node );
      }
      else if( level == levelHolder.value + 1 )
      {
        // If parent has no children yet, getLastNode returns parent itself, so the deeper node is
        // attached directly to parent and the subtree read continues under it.
        DicNode lastNode = getLastNode( parent );
        lastNode.addChild( node );

        // The child call gets its own holder so it can report the depth of the line that ended its
        // subtree.
        IntegerHolder childLevel = new IntegerHolder( level );
        DicNode headNode = load( reader, lineNumber, lastNode, childLevel );

        if( headNode != null )
        {
          // If the line that ended the subtree is at this call's depth, it joins parent as a
          // sibling and the loop goes on; a shallower one is passed further up with the updated
          // depth.
          if( levelHolder.value == childLevel.value )
          {
            parent.addChild( headNode );
          }
          else
          {
            levelHolder.value = childLevel.value;
            return headNode;
          }
        }
      }
      else if( level > levelHolder.value + 1 )
      {
        // Indentation may grow by at most one tab from one node to the next; skipping a level is
        // an error.
        throw new IOException( "Invalid node level, line "
          + lineNumber.value + ": " + line );
      }
      else
      {
        // A shallower line ends this level, and its node falls through unattached to be returned
        // below.
        break;
      }
    }

    levelHolder.value = level;
    return node;
  }

  /**
   * Returns the most recently added child of parent, or parent itself when it has no children.
   */
  private DicNode getLastNode( DicNode parent )
  {
    if( parent.isEmpty() )
    {
      return parent;
    }
    else
    {
      return parent.children.get( parent.children.size() - 1 );
    }
  }

  /**
   * Counts leading tabs. Returns -1 for an empty or all-tab line, which load never passes because
   * such lines trim to empty and are skipped.
   */
  private int getLineLevel( String line )
  {
    int len = line.length();
    for( int i = 0; i < len; i++ )
    {
      if( line.charAt( i ) != NEXT_LEVEL_SYMBOL )
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Counts only lines actually read, so lineNumber is the 1-based number of the last line returned
   * and is used in error messages.
   */
  private String getLine( BufferedReader reader, IntegerHolder lineNumber ) throws IOException
  {
    String line = reader.readLine();
    if( line != null )
    {
      lineNumber.value++;
    }
    return line;
  }
}
