/*
 * Parses Dic text and checks lookups over the resulting tree. Text comes from a string read
 * through a StringReader, or from a byte stream read as UTF-8. The tests cover escapes, tab-based
 * nesting, comments, references written with "=>", multi-line values between ":{" and ":}", and
 * "<%pN>" arguments. They also check that a missing key falls back to the key itself and that
 * malformed input raises an IOException naming the line.
 */
package com.tellelor.dic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Parsing of the Dic text format and lookups over the parsed tree.
 */
class DicTest
{
  /**
   * Each argument becomes one line of input; the last line has no trailing newline, so it ends at
   * end of input.
   */
  private static Dic parse( String... lines ) throws IOException
  {
    return new Dic( new StringReader( String.join( "\n", lines ) ) );
  }

  /**
   * Keeps the order of getChildList, so the assertions also check that nodes keep their file
   * order.
   */
  private static List<String> names( DicNode node )
  {
    List<String> names = new ArrayList<String>();
    for( DicNode child : node.getChildList() )
    {
      names.add( child.getNodeName() );
    }
    return names;
  }

  @Test
  void plainValuesNestingAndComments() throws IOException
  {
    // The input mixes escapes, a blank line, a comment indented inside a group, a line of only
    // tabs and a value containing '='.
    Dic dic = parse(
      "# comment",
      "TITLE==Tab\\there\\nA\\u0042 \\\"q\\\" \\'s\\' back\\\\",
      "",
      "NETWORK_DIALOG==Network",
      "\tMESSAGE==No connection",
      "\t# indented comment",
      "\tDEEP",
      "\t\tLEAF==leaf",
      "\tAFTER_DEEP==after",
      "MONTH",
      "\t3==March",
      "\t\t\t",
      "LAST==last = still value" );

    assertEquals( "Tab\there\nAB \"q\" 's' back\\", dic.getString( "TITLE" ) );
    // Comment and blank lines make no nodes, and indented entries are not root children.
    assertEquals( List.of( "TITLE", "NETWORK_DIALOG", "MONTH", "LAST" ), names( dic ) );
    // a node holds both a value and children
    assertEquals( "Network", dic.getString( "NETWORK_DIALOG" ) );
    assertEquals( "No connection", dic.getString( "NETWORK_DIALOG.MESSAGE" ) );
    // After DEEP's child, "\tAFTER_DEEP" drops back to level one, so it is DEEP's sibling rather
    // than LEAF's.
    assertEquals( List.of( "MESSAGE", "DEEP", "AFTER_DEEP" ), names( dic.getChild( "NETWORK_DIALOG" ) ) );
    assertEquals( "leaf", dic.getString( "NETWORK_DIALOG.DEEP.LEAF" ) );
    assertEquals( "after", dic.getString( "NETWORK_DIALOG.AFTER_DEEP" ) );
    // The tabs-only line after "\t3" is skipped; read as a level-three entry it would break the
    // one-tab-deeper rule.
    assertEquals( "March", dic.getString( "MONTH.3" ) );
    // Only the first "==" splits the line; any later '=' stays in the value.
    assertEquals( "last = still value", dic.getString( "LAST" ) );
    // LAST has no indent, so it starts a new root entry and the lines before it give it no
    // children.
    assertTrue( dic.getChild( "LAST" ).getChildList().isEmpty() );
  }

  @Test
  void streamIsReadAsUtf8() throws IOException
  {
    // The text holds non-ASCII letters, so bytes must be decoded as UTF-8 to read back unchanged.
    byte[] text = "1==LOGIN\n2==Đăng nhập\n".getBytes( StandardCharsets.UTF_8 );
    Dic dic = new Dic( new ByteArrayInputStream( text ) );

    DicNode second = dic.getChildList().get( 1 );
    assertEquals( "2", second.getNodeName() );
    assertEquals( "Đăng nhập", second.getValue() );
  }

  @Test
  void referencesResolveFromTheRoot() throws IOException
  {
    // Reference targets are full paths from the root. CHAIN points at CLOSE, itself a reference,
    // so references resolve through chains.
    Dic dic = parse(
      "COMMON",
      "\tCLOSE==Close",
      "CLOSE=>COMMON.CLOSE",
      "DIALOG",
      "\tOK=>COMMON.CLOSE",
      "\tCHAIN=>CLOSE" );

    assertEquals( "Close", dic.getString( "CLOSE" ) );
    assertEquals( "Close", dic.getString( "DIALOG.OK" ) );
    assertEquals( "Close", dic.getString( "DIALOG.CHAIN" ) );
    // getString on a child node still resolves the reference path from the root.
    assertEquals( "Close", dic.getChild( "DIALOG" ).getString( "OK" ) );
  }

  @Test
  void longValuesKeepInnerIndentAndLines() throws IOException
  {
    Dic dic = parse(
      "POLICY=:",
      ":{",
      "\tLine one \\n stays",
      "\t\tindented",
      "",
      "\tLine four",
      ":}",
      "GROUP",
      "\tTEXT=:",
      "\t:{",
      "\t\tnested",
      "\t\t\tdeeper",
      "\t:}",
      "\tNEXT==next",
      "EMPTY=:",
      ":{",
      ":}" );

    // The block's own indent is stripped and deeper tabs stay. "\\n" stays literal, since long
    // values are not unescaped, and the blank line is kept.
    assertEquals( "Line one \\n stays\n\tindented\n\nLine four", dic.getString( "POLICY" ) );
    // Here ":{" sits at level one, so two leading tabs are stripped and the third survives as
    // "\t".
    assertEquals( "nested\n\tdeeper", dic.getString( "GROUP.TEXT" ) );
    assertEquals( "next", dic.getString( "GROUP.NEXT" ) );
    // An empty block gives "", not the key.
    assertEquals( "", dic.getString( "EMPTY" ) );
  }

  @Test
  void argumentsAndMissingKeys() throws IOException
  {
    Dic dic = parse(
      "LENGTH_VIOLATED==From <%p0> to <%p1> characters",
      "WELCOME==Hello <%p0>!",
      "BARE" );

    // "<%p0>" and "<%p1>" take the arguments in order.
    assertEquals( "From 6 to 30 characters", dic.getString( "LENGTH_VIOLATED", "6", "30" ) );
    assertEquals( "Hello Ann!", dic.getString( "WELCOME", "Ann" ) );
    // a missing key, or a node without a value, gives the key itself
    assertEquals( "NOPE", dic.getString( "NOPE" ) );
    // A path through an existing node to a missing child also gives the whole path back.
    assertEquals( "WELCOME.NOPE", dic.getString( "WELCOME.NOPE" ) );
    assertEquals( "BARE", dic.getString( "BARE" ) );
    // Arguments are ignored when the key is missing.
    assertEquals( "NOPE", dic.getString( "NOPE", "a", "b" ) );
    // getChild gives null where getString falls back to the key.
    assertNull( dic.getChild( "WELCOME.NOPE" ) );
  }

  @Test
  void badInputIsRefused()
  {
    // A single '=' matches no separator, so the line is refused; the message counts lines from 1.
    IOException e = assertThrows( IOException.class, () -> parse( "A==a", "NAME=value" ) );
    assertTrue( e.getMessage().contains( "line 2" ), e.getMessage() );

    // a level may grow by one tab only
    assertThrows( IOException.class, () -> parse( "A", "\t\tB==b" ) );
    // ":{" must follow "=:" at once
    assertThrows( IOException.class, () -> parse( "A=:", "text", ":}" ) );
    // "=:" at end of input has no block to read.
    assertThrows( IOException.class, () -> parse( "A=:" ) );
    // ":}" must close a long value
    assertThrows( IOException.class, () -> parse( "A=:", ":{", "text" ) );
  }
}
