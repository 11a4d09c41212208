package com.tellelor.util;

/**
 * Mutable int that a method can update for its caller.
 */
public class IntegerHolder
{
  public int value;

  public IntegerHolder( int value )
  {
    this.value = value;
  }
}
