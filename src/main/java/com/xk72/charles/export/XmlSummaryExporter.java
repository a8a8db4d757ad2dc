/*
 * Summary form of the XML export: it changes only the description and overrides writeEntry to
 * write no content.
 */
package com.xk72.charles.export;

public class XmlSummaryExporter extends XmlExporter {
   private static String description = "XML 摘要文件";

   @Override
   public final String getDescription() {
      return description;
   }

   @Override
   protected final void writeEntry(byte[] content, String name, boolean decoded) {
      // The summary leaves this content out
   }
}
