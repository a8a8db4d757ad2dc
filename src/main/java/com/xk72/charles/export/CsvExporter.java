/*
 * Writes a source's transactions as CSV. export sorts them with TransactionComparator, writes one
 * header row of 33 column titles, then writes one row per transaction in the same column order,
 * and calls finish at the end. Each data row writes a cell for every column, using an empty field
 * where a value is missing, so rows stay aligned with the header. Dates go through the dateFormat
 * field and compression ratios through sizeRatio; both are created once per exporter instance and
 * reused for every row.
 */
package com.xk72.charles.export;

import com.xk72.charles.gui.transaction.viewers.protobuf.TransactionTimings;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionSource;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CsvExporter extends AbstractExporter {
   /**
    * Returned by getExtension. It is static, so every instance reports the same value.
    */
   private static String extension = "csv";
   private static String description = "逗号分隔文件";
   /**
    * The pattern gives the day, the short month name, the year and 24-hour time to the second. The
    * month name follows the default locale, as SimpleDateFormat does when no locale is given.
    */
   private final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
   /**
    * Turns an encoded size and a decoded size into the text of the two compression columns.
    */
   private final com.xk72.charles.lib.SizeRatioFormatter sizeRatio = com.xk72.charles.lib.Formatters.sizeRatioFormatter();

   @Override
   public final String getExtension() {
      return extension;
   }

   @Override
   public final String getDescription() {
      return description;
   }

   @Override
   public final void export(TransactionSource source, OutputStream stream) {
      List transactions;
      // The list returned by getTransactions is sorted in place before any output, so rows appear
      // in TransactionComparator's order.
      Collections.sort(transactions = source.getTransactions(), new com.xk72.charles.model.TransactionComparator());
      com.xk72.csv.CsvWriter writer;
      (writer = new com.xk72.csv.CsvWriter(new PrintWriter(stream))).writeField("URL");
      writer.writeField("Status");
      writer.writeField("响应代码");
      writer.writeField("协议");
      writer.writeField("方法");
      writer.writeField("内容类型");
      writer.writeField("客户端地址");
      writer.writeField("客户端端口");
      writer.writeField("远程地址");
      writer.writeField("远程端口");
      writer.writeField("异常");
      writer.writeField("请求开始时间");
      writer.writeField("请求结束时间");
      writer.writeField("响应开始时间");
      writer.writeField("响应结束时间");
      writer.writeField("时间 (ms)");
      writer.writeField("DNS 时间 (ms)");
      writer.writeField("连接持续时间 (ms)");
      writer.writeField("SSL 时间 (ms)");
      writer.writeField("请求持续时间 (ms)");
      writer.writeField("响应持续时间 (ms)");
      writer.writeField("延迟 (ms)");
      writer.writeField("Speed (KB/s)");
      writer.writeField("Request Speed (KB/s)");
      writer.writeField("Response Speed (KB/s)");
      writer.writeField("请求握手大小 (字节)");
      writer.writeField("请求标头大小 (字节)");
      writer.writeField("请求正文大小 (字节)");
      writer.writeField("响应握手大小 (字节)");
      writer.writeField("响应标头大小 (字节)");
      writer.writeField("响应正文大小 (字节)");
      writer.writeField("请求压缩");
      writer.writeField("响应压缩");
      // Closes the header row before any data row is written.
      writer.endLine();

      // The list is raw, so it is cast to List<Transaction> for the loop. An empty list yields a
      // file with only the header row.
      for (Transaction transaction : (List<Transaction>) transactions) {
         writer.writeField(transaction.toString());
         writer.writeField(transaction.getStatus());
         writer.writeField(Integer.valueOf(transaction.getResponseStatus()));
         writer.writeField(transaction.getProtocol());
         writer.writeField(transaction.getMethod());
         String contentType;
         // Content type is written only when a response header exists and ContentTypeUtils finds a
         // type in it. Otherwise the column is left empty.
         if (transaction.getResponseHeader() != null) {
            if ((contentType = com.xk72.charles.lib.ContentTypeUtils.getContentType(transaction.getResponseHeader(), null)) != null) {
               writer.writeField(contentType);
            } else {
               writer.writeEmptyField();
            }
         } else {
            writer.writeEmptyField();
         }

         writer.writeField(transaction.getClientAddress() != null ? transaction.getClientAddress().toString() : "");
         // A negative port gives an empty cell, and 0 or above is written as digits. For example,
         // -1 gives "" and 8080 gives "8080".
         writer.writeField(transaction.getClientPort() < 0 ? "" : String.valueOf(transaction.getClientPort()));
         writer.writeField(transaction.getRemoteAddress() != null ? transaction.getRemoteAddress().toString() : "");
         writer.writeField(transaction.getActualPort() < 0 ? "" : String.valueOf(transaction.getActualPort()));
         // The exception's toString text fills the column when there is one. Otherwise the cell is
         // empty.
         if (transaction.getException() != null) {
            writer.writeField(transaction.getException().toString());
         } else {
            writer.writeEmptyField();
         }

         // formatDate gives null for a missing time, and that null is passed to writeField as is.
         writer.writeField(this.formatDate(transaction.getStartTime()));
         writer.writeField(this.formatDate(transaction.getRequestCompleteTime()));
         writer.writeField(this.formatDate(transaction.getResponseBeginTime()));
         writer.writeField(this.formatDate(transaction.getEndTime()));
         // Total, request and response durations and latency come from TransactionTimings with a
         // null second argument. DNS, connect and SSL durations are read straight from the
         // transaction.
         writer.writeField(TransactionTimings.getDuration(transaction, null));
         writer.writeField(transaction.getDnsDuration());
         writer.writeField(transaction.getConnectDuration());
         writer.writeField(transaction.getSslDuration());
         writer.writeField(TransactionTimings.getRequestDuration(transaction, null));
         writer.writeField(TransactionTimings.getResponseDuration(transaction, null));
         writer.writeField(TransactionTimings.getLatency(transaction, null));
         // Speeds are converted from bytes to kilobytes per second
         Long speed;
         // Each speed is divided by 1024 as a float, so 51200 becomes 50.0. A null speed leaves
         // the cell empty.
         if ((speed = TransactionTimings.getSpeed(transaction, null)) != null) {
            writer.writeField(Float.valueOf(speed.longValue() / 1024.0F));
         } else {
            writer.writeEmptyField();
         }

         if ((speed = TransactionTimings.getRequestSpeed(transaction, null)) != null) {
            writer.writeField(Float.valueOf(speed.longValue() / 1024.0F));
         } else {
            writer.writeEmptyField();
         }

         if ((speed = TransactionTimings.getResponseSpeed(transaction, null)) != null) {
            writer.writeField(Float.valueOf(speed.longValue() / 1024.0F));
         } else {
            writer.writeEmptyField();
         }

         // Handshake size is written only when it is above zero, so 0 or a negative value gives an
         // empty cell.
         if (transaction.getRequestHandshakeSize() > 0) {
            writer.writeField(Integer.valueOf(transaction.getRequestHandshakeSize()));
         } else {
            writer.writeEmptyField();
         }

         // Header size is written whenever the header object exists, even when the size is 0.
         if (transaction.getRequestHeader() != null) {
            writer.writeField(Integer.valueOf(transaction.getRequestHeaderSize()));
         } else {
            writer.writeEmptyField();
         }

         // Body size comes from getRequestSize and is written only when hasRequestBody is true.
         if (transaction.hasRequestBody()) {
            writer.writeField(Long.valueOf(transaction.getRequestSize()));
         } else {
            writer.writeEmptyField();
         }

         if (transaction.getResponseHandshakeSize() > 0) {
            writer.writeField(Integer.valueOf(transaction.getResponseHandshakeSize()));
         } else {
            writer.writeEmptyField();
         }

         if (transaction.getResponseHeader() != null) {
            writer.writeField(Integer.valueOf(transaction.getResponseHeaderSize()));
         } else {
            writer.writeEmptyField();
         }

         if (transaction.hasResponseBody()) {
            writer.writeField(Long.valueOf(transaction.getResponseSize()));
         } else {
            writer.writeEmptyField();
         }

         // The ratio is written only when the request has a content encoding. It pairs
         // getRequestSize with getDecodedRequestSize.
         if (transaction.getRequestContentEncoding() != null) {
            writer.writeField(this.sizeRatio.formatRatio(transaction.getRequestSize(), transaction.getDecodedRequestSize()));
         } else {
            writer.writeEmptyField();
         }

         // The same rule applies on the response side: a ratio of getResponseSize to
         // getDecodedResponseSize, written only when a response content encoding is set.
         if (transaction.getResponseContentEncoding() != null) {
            writer.writeField(this.sizeRatio.formatRatio(transaction.getResponseSize(), transaction.getDecodedResponseSize()));
         } else {
            writer.writeEmptyField();
         }

         // Ends this transaction's row, so the next transaction starts a new line.
         writer.endLine();
      }

      // Called once, after the last row. An exception thrown inside the loop leaves this line
      // unreached.
      writer.finish();
   }

   private void writeRow(Transaction transaction, com.xk72.csv.CsvWriter writer) {
      writer.writeField(transaction.toString());
      writer.writeField(transaction.getStatus());
      writer.writeField(Integer.valueOf(transaction.getResponseStatus()));
      writer.writeField(transaction.getProtocol());
      writer.writeField(transaction.getMethod());
      String contentType;
      if (transaction.getResponseHeader() != null) {
         if ((contentType = com.xk72.charles.lib.ContentTypeUtils.getContentType(transaction.getResponseHeader(), null)) != null) {
            writer.writeField(contentType);
         } else {
            writer.writeEmptyField();
         }
      } else {
         writer.writeEmptyField();
      }

      writer.writeField(transaction.getClientAddress() != null ? transaction.getClientAddress().toString() : "");
      writer.writeField(transaction.getClientPort() < 0 ? "" : String.valueOf(transaction.getClientPort()));
      writer.writeField(transaction.getRemoteAddress() != null ? transaction.getRemoteAddress().toString() : "");
      writer.writeField(transaction.getActualPort() < 0 ? "" : String.valueOf(transaction.getActualPort()));
      if (transaction.getException() != null) {
         writer.writeField(transaction.getException().toString());
      } else {
         writer.writeEmptyField();
      }

      writer.writeField(this.formatDate(transaction.getStartTime()));
      writer.writeField(this.formatDate(transaction.getRequestCompleteTime()));
      writer.writeField(this.formatDate(transaction.getResponseBeginTime()));
      writer.writeField(this.formatDate(transaction.getEndTime()));
      writer.writeField(TransactionTimings.getDuration(transaction, null));
      writer.writeField(transaction.getDnsDuration());
      writer.writeField(transaction.getConnectDuration());
      writer.writeField(transaction.getSslDuration());
      writer.writeField(TransactionTimings.getRequestDuration(transaction, null));
      writer.writeField(TransactionTimings.getResponseDuration(transaction, null));
      writer.writeField(TransactionTimings.getLatency(transaction, null));
      // Speeds are converted from bytes to kilobytes per second
      Long speed;
      if ((speed = TransactionTimings.getSpeed(transaction, null)) != null) {
         writer.writeField(Float.valueOf(speed.longValue() / 1024.0F));
      } else {
         writer.writeEmptyField();
      }

      if ((speed = TransactionTimings.getRequestSpeed(transaction, null)) != null) {
         writer.writeField(Float.valueOf(speed.longValue() / 1024.0F));
      } else {
         writer.writeEmptyField();
      }

      if ((speed = TransactionTimings.getResponseSpeed(transaction, null)) != null) {
         writer.writeField(Float.valueOf(speed.longValue() / 1024.0F));
      } else {
         writer.writeEmptyField();
      }

      if (transaction.getRequestHandshakeSize() > 0) {
         writer.writeField(Integer.valueOf(transaction.getRequestHandshakeSize()));
      } else {
         writer.writeEmptyField();
      }

      if (transaction.getRequestHeader() != null) {
         writer.writeField(Integer.valueOf(transaction.getRequestHeaderSize()));
      } else {
         writer.writeEmptyField();
      }

      if (transaction.hasRequestBody()) {
         writer.writeField(Long.valueOf(transaction.getRequestSize()));
      } else {
         writer.writeEmptyField();
      }

      if (transaction.getResponseHandshakeSize() > 0) {
         writer.writeField(Integer.valueOf(transaction.getResponseHandshakeSize()));
      } else {
         writer.writeEmptyField();
      }

      if (transaction.getResponseHeader() != null) {
         writer.writeField(Integer.valueOf(transaction.getResponseHeaderSize()));
      } else {
         writer.writeEmptyField();
      }

      if (transaction.hasResponseBody()) {
         writer.writeField(Long.valueOf(transaction.getResponseSize()));
      } else {
         writer.writeEmptyField();
      }

      if (transaction.getRequestContentEncoding() != null) {
         writer.writeField(this.sizeRatio.formatRatio(transaction.getRequestSize(), transaction.getDecodedRequestSize()));
      } else {
         writer.writeEmptyField();
      }

      if (transaction.getResponseContentEncoding() != null) {
         writer.writeField(this.sizeRatio.formatRatio(transaction.getResponseSize(), transaction.getDecodedResponseSize()));
      } else {
         writer.writeEmptyField();
      }

      writer.endLine();
   }

   /**
    * Formats a date with the instance's dateFormat. A null date returns null rather than text.
    */
   private Object formatDate(Date date) {
      return date != null ? this.dateFormat.format(date) : null;
   }
}
