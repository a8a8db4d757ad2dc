/*
 * Builds the one-line HTML summary of a finished find: the search text, its scope in italics, the
 * searched parts in parentheses and the hit count in bold. toString assembles the pieces through
 * wrap, which drops any empty piece, so scopeText and whereText can return an empty string to
 * leave a segment out entirely.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.lib.NumberFormatter;

public final class FindSummary
{
  private final FindOptions options;
  private final int count;

  public FindSummary(FindOptions options, int count)
  {
    this.options = options;
    this.count = count;
  }

  /**
   * Counts above 100000 are capped: 150000 renders as the formatted 100000 with the 超过 prefix,
   * while exactly 100000 still takes the exact branch.
   */
  private static String formatCount(int count)
  {
    if (count > 100000) {
      return "超过 " + NumberFormatter.getInstance().format(100000L) + " 结果";
    } else {
      return NumberFormatter.getInstance().format(count) + " 结果";
    }
  }

  public final String getText()
  {
    return options.getText();
  }

  public final FindOptions getOptions()
  {
    return options;
  }

  public final String toString()
  {
    StringBuilder sb = new StringBuilder("<html>").append(getText());
    FindOptions.Scope scope = options.getScope();
    String scopePath = options.getScopePath();
    // A SESSION scope yields empty text, so the italic segment vanishes; PATH appends the scope
    // path.
    sb.append(wrap("<i>", scopeText(scope, scopePath), "</i>"));
    sb.append(wrap("(", whereText(options.getWhere()), ")"));
    sb.append(wrap("<b>", formatCount(count), "</b>"));
    sb.append("</html>");
    return sb.toString();
  }

  /**
   * Empty text yields nothing, so no stray &nbsp; or empty tags appear.
   */
  private static String wrap(String openTag, String text, String closeTag)
  {
    if (text.isEmpty()) return text;
    return "&nbsp;" + openTag + text + closeTag;
  }

  private static String scopeText(FindOptions.Scope scope, String path)
  {
    switch (scope) {
      case SESSION:
        return "";
      case SELECTION:
        return " 在当前选择";
      case PATH:
        return " 在 " + path;
      default:
        return "认可范围";
    }
  }

  /**
   * Reads where as a bit mask whose cases spell out the parts: 1 request header, 2 request body, 4
   * response header, 8 response body, 16 URLs; 3 joins 1 and 2 as requests, 5 joins 1 and 4 as
   * headers. 31 selects everything and returns empty text so the parentheses are omitted; 0 or
   * anything above 31 gets the fallback text.
   */
  private static String whereText(int where)
  {
    switch (where) {
      case 3:
        return "requests";
      case 4:
        return "resp header";
      case 6:
        return "req body, resp header";
      case 7:
        return "requests, resp header";
      case 8:
        return "resp body";
      case 9:
        return "req header, resp body";
      case 10:
        return "bodies";
      case 11:
        return "requests, resp body";
      case 12:
        return "responses";
      case 13:
        return "req header, responses";
      case 14:
        return "req body, responses";
      case 15:
        return "requests, responses";
      case 2:
        return "req body";
      case 1:
        return "req header";
      case 5:
        return "headers";
      case 16:
        return "urls";
      case 17:
        return "urls, req header";
      case 18:
        return "urls, req body";
      case 19:
        return "urls, requests";
      case 20:
        return "urls, resp header";
      case 21:
        return "urls, headers";
      case 22:
        return "urls, req body, resp header";
      case 23:
        return "urls, requests, resp header";
      case 24:
        return "urls, resp body";
      case 25:
        return "urls, req header, resp body";
      case 26:
        return "urls, bodies";
      case 27:
        return "urls, requests, resp body";
      case 28:
        return "urls, responses";
      case 29:
        return "urls, req header, responses";
      case 30:
        return "urls, req body, responses";
      case 31:
        return "";
    }
    return "unrecognised where mask";
  }
}
