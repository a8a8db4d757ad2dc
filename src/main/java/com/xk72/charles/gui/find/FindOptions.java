package com.xk72.charles.gui.find;

/**
 * What one search looks for: the text, where (a mask of the parts searched) and the scope.
 */
public final class FindOptions
{
  public static final int REQUEST_HEADER = 1;
  public static final int REQUEST_BODY = 2;
  public static final int RESPONSE_HEADER = 4;
  public static final int RESPONSE_BODY = 8;
  public static final int URL = 16;

  public enum Scope
  {
    SESSION, SELECTION, PATH
  }

  private final String text;
  private final Scope scope;
  private final String scopePath;
  private final int where;

  public FindOptions(String text, Scope scope, String scopePath, int where)
  {
    this.text = text;
    this.scope = scope;
    this.scopePath = scopePath;
    this.where = where;
  }

  public String getText()
  {
    return text;
  }

  public Scope getScope()
  {
    return scope;
  }

  /** The URL prefix searched when the scope is PATH. */
  public String getScopePath()
  {
    return scopePath;
  }

  public int getWhere()
  {
    return where;
  }
}
