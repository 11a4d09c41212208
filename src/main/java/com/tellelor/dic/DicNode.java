package com.tellelor.dic;

import com.tellelor.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One node of a Dic tree: a name, an optional value and optional children. A node of type 1 holds
 * a reference: its value is the dotted path of another node, looked up from the root.
 */
public class DicNode
{
  private static final char PATH_SEPARATOR = '.';
  private static final String ARG0 = "<%p0>";
  private static final String ARG1 = "<%p1>";

  protected DicNode root;
  protected String name;
  protected String value;
  protected List<DicNode> children;
  /**
   * 0 plain string, 1 reference, 3 long string.
   */
  protected int type;

  protected DicNode()
  {
  }

  public DicNode( DicNode root )
  {
    this.root = root;
  }

  public void addChild( DicNode child )
  {
    if( children == null )
    {
      children = new ArrayList<DicNode>();
    }
    children.add( child );
  }

  public boolean isEmpty()
  {
    return children == null || children.isEmpty();
  }

  /**
   * Never null; a node without children gives an empty list.
   */
  public List<DicNode> getChildList()
  {
    if( children == null )
    {
      return Collections.emptyList();
    }
    return children;
  }

  public String getNodeName()
  {
    return name;
  }

  /**
   * The value, with a reference replaced by the value of the node it points to.
   */
  public String getValue()
  {
    if( type == 1 )
    {
      return root.getString( value );
    }
    return value;
  }

  /**
   * Follows the dotted path down from this node, taking the first child of each name. Returns null
   * when a step is missing.
   */
  public DicNode getChild( String path )
  {
    DicNode node = this;
    int start = 0;

    while( node != null )
    {
      int end = path.indexOf( PATH_SEPARATOR, start );
      String childName = end < 0 ? path.substring( start ) : path.substring( start, end );
      node = node.findChild( childName );

      if( end < 0 )
      {
        break;
      }
      start = end + 1;
    }

    return node;
  }

  /**
   * The value at the dotted path. A missing node or one without a value gives the path itself.
   */
  public String getString( String path )
  {
    DicNode node = getChild( path );
    String s = node == null ? null : node.getValue();
    return s == null ? path : s;
  }

  /**
   * The value at path with a in place of "<%p0>".
   */
  public String getString( String path, String a )
  {
    return StringUtil.replaceAll( getString( path ), ARG0, a );
  }

  /**
   * The value at path with a in place of "<%p0>" and b in place of "<%p1>".
   */
  public String getString( String path, String a, String b )
  {
    return StringUtil.replaceAll( getString( path, a ), ARG1, b );
  }

  private DicNode findChild( String childName )
  {
    for( DicNode child : getChildList() )
    {
      if( childName.equals( child.name ) )
      {
        return child;
      }
    }
    return null;
  }
}
