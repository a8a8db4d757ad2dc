package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;

/**
 * One match of a search: the part of its transaction (a FindOptions mask bit), where it starts
 * and the text around it.
 */
final class ModelNodeHit extends ModelNode
{
  private static final long serialVersionUID = 1L;

  final int part;
  final int offset;
  private final String excerpt;

  ModelNodeHit(Transaction transaction, int part, int offset, String excerpt)
  {
    setParent(transaction);
    this.part = part;
    this.offset = offset;
    this.excerpt = excerpt;
  }

  @Override
  public Location toLocation()
  {
    return getParent().toLocation();
  }

  static String partName(int part)
  {
    switch (part) {
      case FindOptions.REQUEST_HEADER:
        return "请求头";
      case FindOptions.REQUEST_BODY:
        return "请求正文";
      case FindOptions.RESPONSE_HEADER:
        return "响应头";
      case FindOptions.RESPONSE_BODY:
        return "响应正文";
      default:
        return "URL";
    }
  }

  @Override
  public String toString()
  {
    return partName(part) + ": " + excerpt;
  }
}
