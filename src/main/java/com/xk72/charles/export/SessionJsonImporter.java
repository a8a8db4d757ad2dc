/*
 * Reads a session from a UTF-8 JSON file whose top level is an array of transaction objects,
 * adding each parsed Transaction to the given session or to a new one. importSession drives one
 * streaming ExtendedJsonReader. readTransaction dispatches each key to a nested reader, and each
 * nested reader consumes exactly one value and leaves the reader at the next key. Unknown keys are
 * logged and skipped. Header objects use the protocol version already read into the transaction,
 * so protocolVersion must come before request and response for HTTP/2 headers to be built.
 */
package com.xk72.charles.export;

import com.google.gson.stream.JsonToken;
import com.xk72.charles.lib.CharsetUtils;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.lib.ExtendedJsonReader;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Base64;
import java.util.logging.Logger;

/**
 * JSON 会话导入器
 * 
 * 封装了 JSON 格式的会话导入逻辑
 *
 */
public final class SessionJsonImporter extends AbstractSessionImporter implements SessionImporter {
	
	/**
	 * The logger uses this fixed string, which differs in case from the class name, so logging
	 * configuration has to use the string exactly as written.
	 */
	private static final Logger logger = Logger.getLogger("com.xk72.charles.export.SessionJSONImporter");
	
	
	  /* (非 JSDoc)
   * @see com.xk72.charles.export.SessionImporter#importSession(java.io.File, com.xk72.charles.model.Session)
   */
	@Override
	public Session importSession(final File sessionFile, Session session) {
		
		
	    // When no session is passed in, a new one collects the transactions. Otherwise the parsed
	    // transactions are added to the caller's session.
	    if (session == null) {
	      session = new Session();
	    }
	    
	    // The file is always decoded as UTF-8, and try-with-resources closes the reader when
	    // parsing ends or fails.
	    try (ExtendedJsonReader reader = new ExtendedJsonReader(new InputStreamReader(new FileInputStream(sessionFile), "UTF-8"))) {
	      // The file must be one JSON array, and its elements are read as transactions in file
	      // order. An empty array returns the session with nothing added.
	      reader.beginArray();
	      while (reader.hasNext()) {
	        final Transaction transaction = readTransaction(reader);
	        session.addTransaction(transaction);
	      }
	      reader.endArray();
	      
	    } catch (IOException e) {
	      // The IOException is rethrown unchanged through sneakyThrow, because importSession
	      // declares no checked exceptions.
	      throw sneakyThrow(e);
	    }
	        
	    
	    return session;
	}
	
	/**
	 * 读取一个事务
	 */
	private Transaction readTransaction(final ExtendedJsonReader reader) {
	
		// Keys may arrive in any order and each one consumes its own value. Order matters only for
		// headers, which see the protocol version set so far.
		reader.beginObject();
	    final Transaction transaction = new Transaction();
	    
	    while (reader.hasNext()) {
	    	
	      final String keyName = reader.nextName();
	      
	      if ("status".equals(keyName)) {
	    	  
	        // A JSON null status clears the status on the transaction.
	        String status = reader.nextStringOrNull();
	        // 枚举名无法解析时改用 Transaction 的状态解析
	        if (status != null) {
	          
	        	// The string is first tried as a ProxyEventStatus constant name, then through
	        	// Transaction.parseStatus. If both fail, the exception from valueOf is rethrown,
	        	// so a misspelt name aborts the import with the first error.
	        	try {
	        		
	        		
	        		transaction.setStatus(ProxyEventStatus.valueOf(status));
	        		
	        	}catch(IllegalArgumentException e) {
	        		try {
		        		
		        		transaction.setStatus(Transaction.parseStatus(status));
		        		
		        	}catch(IllegalArgumentException exception) {
		        		throw e;
		        	}
	        	}
	          
	          
	        }else {
	        	transaction.setStatus(null);
	        }
	        
	      }else if ("method".equals(keyName)) {
	    	  transaction.setMethod(reader.nextStringOrNull());
	    	  
	      }else if ("protocolVersion".equals(keyName)) {
	        transaction.setProtocolVersion(reader.nextStringOrNull());
	        
	      }else if ("scheme".equals(keyName)) {
	        transaction.setProtocol(reader.nextStringOrNull());
	        
	      }else if ("host".equals(keyName)) {
	        transaction.setHost(reader.nextStringOrNull());
	        
	      }else if ("port".equals(keyName)) {
	    	  
	  	    // A JSON null port is stored as -1, and a numeric port is stored as given.
	  	    int port = -1;
	  	    if (reader.peek() == JsonToken.NULL) {
	  	      reader.nextNull();
	  	    } else {
	  	      port = reader.nextInt();
	  	    }
	  	    transaction.setPort(port);
	  	    
	      }else if ("actualPort".equals(keyName)) {
	    	  
	    	  // Unlike port, actualPort is read with nextInt directly and has no null check.
	    	  transaction.setActualPort(reader.nextInt());
	    	  
	      }else if ("path".equals(keyName)) {
	    	  
	    	  transaction.setPath(reader.nextStringOrNull());
	    	  
	      }else if ("query".equals(keyName)) {
	        transaction.setQuery(reader.nextStringOrNull());
	      }else if ("remoteAddress".equals(keyName)) {
	       
	    	  String hostName = reader.nextStringOrNull();
	    	  
	    	  // The address string goes through the base importer's parseAddress, and that result
	    	  // is stored on the transaction.
	    	  transaction.setRemoteAddress(this.parseAddress(hostName));
	    	  
	        
	      }else if ("clientAddress".equals(keyName)) {
	    	  String hostName = reader.nextStringOrNull();
	    	  transaction.setClientAddress(this.parseAddress(hostName));
	      }else if ("times".equals(keyName)) {
	    	 
	        // times and durations are nested objects, each read by its own reader.
	        this.readTransactionTimes(reader, transaction);
	        
	      }else if ("durations".equals(keyName)) {
	    	  
	        this.readDurations(reader, transaction);
	        
	      }else if ("speeds".equals(keyName)){
	    	  
	    	  // speeds is consumed without being stored.
	    	  reader.skipValue();
	    	  
	      }else if ("totalSize".equals(keyName)) {
	    	  
	    	  
	    	  // totalSize is consumed without being stored.
	    	  reader.skipValue();
	    	  
	    	  
	    	  
	      }else if ("ssl".equals(keyName)) {
	        this.readSslInfo(reader, transaction);
	        
	      }else if ("alpn".equals(keyName)) {
	    	  
	        this.readAlpnInfo(reader, transaction);
	        
	      }else if ("request".equals(keyName)) {
	    	  
	    	  
	    	  
	        // readRequest and readResponse pick the header class from the protocol version already
	        // set on the transaction, so a protocolVersion key that comes later does not change
	        // it.
	        this.readRequest(reader, transaction);
	        
	      }else if ("response".equals(keyName)) {
	        this.readResponse(reader, transaction);
	        
	      }else if ("tunnel".equals(keyName)) {
	    	  
	        transaction.setTunnel(reader.nextBoolean());
	        
	      }else if ("keptAlive".equals(keyName)) {
	    	  
	        transaction.setKeptAlive(reader.nextBoolean());
	        
	      }else if ("webSocket".equals(keyName)) {
	        transaction.setWebSocket(reader.nextBoolean());
	      }else if ("notes".equals(keyName)) {
	    	  
	    	  String notes = reader.nextString();
	    	  transaction.setNotes(notes);
	        
	      }else if ("exception".equals(keyName)) {
	        // The exception text becomes the message of a new ProxyException stored on the
	        // transaction.
	        transaction.setException(new ProxyException(reader.nextString()));
	        
	      }else{
	    	  // The whole value of an unrecognised key is skipped, so files with extra keys still
	    	  // import, with a warning for each such key.
	    	  logger.warning("忽略事务密钥: " + keyName);
	          reader.skipValue();
	      }
	      
	    }
	    
	    // Closing the object leaves the reader at the next array element, or at the array end, for
	    // the loop in importSession.
	    reader.endObject();
	    
	    return transaction;
	  }
	  
	  /**
	   * 读取事务时间
	   */
	  private void readTransactionTimes(final ExtendedJsonReader reader, final Transaction transaction) {
	    // Each time is a nullable string passed to the base importer's parseTime. Keys that are
	    // absent leave that time on the transaction unchanged.
	    reader.beginObject();
	    while (reader.hasNext()) {
	      
	      final String keyName = reader.nextName();
	      if ("start".equals(keyName)) {
	    	  
	        transaction.setStartTime(parseTime(reader.nextStringOrNull()));
	      }else if ("requestBegin".equals(keyName)) {
	    	  
	        transaction.setRequestBeginTime(parseTime(reader.nextStringOrNull()));
	        
	      }else if ("requestComplete".equals(keyName)) {
	    	  
	        transaction.setRequestCompleteTime(parseTime(reader.nextStringOrNull()));
	        
	      }else if ("responseBegin".equals(keyName)) {
	    	  
	        transaction.setResponseBeginTime(parseTime(reader.nextStringOrNull()));
	        
	      }else if ("end".equals(keyName)) {
	    	  
	        transaction.setEndTime(parseTime(reader.nextStringOrNull()));
	      }else {
	    	  logger.warning("忽略时间密钥: " + keyName);
	          reader.skipValue();
	      }
	      
	    }
	    reader.endObject();
	  }
	  
	  
	  /**
	   * 读取持续时间
	   */
	  private void readDurations(final ExtendedJsonReader reader, final Transaction transaction) {
	    // Only dns, connect and ssl are stored, each read through nextDuration.
	    reader.beginObject();
	    while (reader.hasNext()) {
	      final String keyName = reader.nextName();
	      // total, request, response and latency are consumed without being stored.
	      if ("total".equals(keyName) || "request".equals(keyName) || "response".equals(keyName) || "latency".equals(keyName)) {
	        reader.skipValue();
	        
	      }else if ("dns".equals(keyName)) {
	    	  
	        transaction.setDnsDuration(reader.nextDuration());
	        
	      }else if ("connect".equals(keyName)) {
	    	  transaction.setConnectDuration(reader.nextDuration());
	      }else if ("ssl".equals(keyName)) {
	    	  transaction.setSslDuration(reader.nextDuration());
	      }else if ("end".equals(keyName)) {
	    	  // An end key here sets the end time the same way the times object does, so whichever
	    	  // of the two is read later wins.
	    	  transaction.setEndTime(parseTime(reader.nextStringOrNull()));
	      }else {
	    	  logger.warning("忽略持续时间密钥: " + keyName);
	          reader.skipValue();
	      }
	      
	     
	    }
	    reader.endObject();
	  }
	  
	  /**
	   * 读取 SSL 信息
	   */
	  private static void readSslInfo(final ExtendedJsonReader reader, final Transaction transaction) {
	    
		  // Only protocol and cipherSuite are stored, and either may be null.
		  reader.beginObject();
	    
	    while (reader.hasNext()) {
	      
	    	final String keyName = reader.nextName();
	    	
	    	if ("protocol".equals(keyName)) {
	        transaction.setSslProtocol(reader.nextStringOrNull());
	      }else if ("cipherSuite".equals(keyName)) {
	        transaction.setCipherSuite(reader.nextStringOrNull());
	      }else {
	    	  logger.warning("忽略 SSL 密钥: " + keyName);
	          reader.skipValue();
	      }
	      
	    }
	    
	    reader.endObject();
	  }
	  
	  
	  /**
	   * 读取 ALPN 信息
	   */
	  private static void readAlpnInfo(final ExtendedJsonReader reader, final Transaction transaction) {
	    
		  // Only the protocol key is stored, as a nullable string.
		  reader.beginObject();
	    
	    while (reader.hasNext()) {
	      final String keyName = reader.nextName();
	      if ("protocol".equals(keyName)) {
	        transaction.setAlpnProtocol(reader.nextStringOrNull());
	      }else {
	    	  logger.warning("忽略 ALPN 密钥: " + keyName);
	          reader.skipValue();
	      }
	    }
	    
	    reader.endObject();
	  }
	  
	  /**
	   * 读取请求
	   */
	  private void readRequest(final ExtendedJsonReader reader, final Transaction transaction) {
	    
		  // sizes, header and body are stored, while mimeType, charset and contentEncoding are
		  // skipped.
		  reader.beginObject();
	    
	    while (reader.hasNext()) {
	      final String keyName = reader.nextName();
	      if ("sizes".equals(keyName)) {
	    	  
	    	  this.readRequestSizes(reader, transaction);
	        
	      }else if ("mimeType".equals(keyName) || "charset".equals(keyName) || "contentEncoding".equals(keyName)) {
	        reader.skipValue();
	        
	      }else if ("header".equals(keyName)) {
	    	  
	    	  
	        // The literal HTTP/2.0 on the transaction selects Http2Fields, and any other value
	        // selects HttpFields.
	        transaction.setRequestHeader(this.readHeaders(reader, transaction.getProtocolVersion()));
	        
	      }else if ("body".equals(keyName)) {
	    	  
	    	  
	    	  // One body object supplies both the raw bytes and the flag that says whether they
	    	  // were decoded.
	    	  final BodyContent bodyContent = readBody(reader);
	    	  transaction.setRequestBody(bodyContent.body);
	    	  transaction.setRequestBodyDecoded(bodyContent.decoded);
	      }else {
	    	  logger.warning("忽略请求密钥: " + keyName);
	          reader.skipValue();
	      }
	    }
	    
	    reader.endObject();
	  }
	  
	  /**
	   * 读取请求大小
	   */
	  private static void readRequestSizes(final ExtendedJsonReader reader, final Transaction transaction) {
	    
		  // headers and handshake sizes are read as int, and the body size is read as long so that
		  // bodies larger than the int range fit.
		  reader.beginObject();
	    
	    while (reader.hasNext()) {
	      final String keyName = reader.nextName();
	      if ("headers".equals(keyName)) {
	    	  
	        transaction.setRequestHeaderSize(reader.nextInt());
	        
	      }else if ("body".equals(keyName)) {
	    	  
	        transaction.setRequestSize(reader.nextLong());
	        
	      }else if ("handshake".equals(keyName)) {
	        transaction.setRequestHandshakeSize(reader.nextInt());
	        
	      }else {
	    	  logger.warning("忽略请求大小密钥: " + keyName);
	          reader.skipValue();
	      }
	    }
	    reader.endObject();
	  }
	  
	  /**
	   * 读取响应
	   */
	  private void readResponse(final ExtendedJsonReader reader, final Transaction transaction) {
	    
		  reader.beginObject();
	    
	    while (reader.hasNext()) {
	      final String keyName = reader.nextName();
	      if ("sizes".equals(keyName)) {
	    	  this.readResponseSizes(reader, transaction);
	      }else if ("status".equals(keyName) || "mimeType".equals(keyName) || "charset".equals(keyName) || "contentEncoding".equals(keyName)) {
	        reader.skipValue();
	      }else if ("header".equals(keyName)) {
	    	  
	    	  transaction.setResponseHeader(this.readHeaders(reader, transaction.getProtocolVersion()));
	    	  
	      }else if ("body".equals(keyName)) {
	    	  // Bytes and the decoded flag come from the same body object, as they do for the
	    	  // request.
	    	  final BodyContent bodyContent = readBody(reader);
	    	  transaction.setResponseBody(bodyContent.body);
	    	  transaction.setResponseBodyDecoded(bodyContent.decoded);
	      }else {
	    	  logger.warning("忽略响应密钥: " + keyName);
	          reader.skipValue();
	      }
	      
	    }
	    reader.endObject();
	  }
	  
	  /**
	   * 读取响应大小
	   */
	  private static void readResponseSizes(final ExtendedJsonReader reader, final Transaction transaction) {
	    // This mirrors readRequestSizes: headers and handshake are read as int and body as long.
	    reader.beginObject();
	    while (reader.hasNext()) {
	      final String keyName = reader.nextName();
	      if ("headers".equals(keyName)) {
	        transaction.setResponseHeaderSize(reader.nextInt());
	      }else if ("body".equals(keyName)) {
	        transaction.setResponseSize(reader.nextLong());
	      }else if ("handshake".equals(keyName)) {
	        transaction.setResponseHandshakeSize(reader.nextInt());
	      }else {
	    	  logger.warning("忽略响应大小密钥: " + keyName);
	          reader.skipValue();
	      }
	    }
	    
	    reader.endObject();
	  }
	  
	  /**
	   * 获取 HttpFields
	   */
	  private HttpFields readHeaders(final ExtendedJsonReader reader, final String protocolVersion) {
	    
		  // Only the exact string HTTP/2.0 gives Http2Fields. Any other value, including null when
		  // protocolVersion has not been read yet, gives HttpFields.
		  HttpFields fields = null;
	    
		  //初始化
		  if ("HTTP/2.0".equals(protocolVersion)) {
	      fields = new Http2Fields();
	    }else {
	      fields = new HttpFields();
	    }
	    
	    reader.beginObject();
	    while (reader.hasNext()) {
	    	
	      final String keyName = reader.nextName();
	      
	      if ("firstLine".equals(keyName)) {
	    	  
	        fields.setFirstLine(reader.nextStringOrNull());
	        
	      }else if ("headers".equals(keyName)) {
	    	  
	        // headers is an array of name/value objects, and each entry is added in array order,
	        // so repeated names keep their order.
	        reader.beginArray();
	        
	        while (reader.hasNext()) {
	          
	        	readHeader(reader, fields);
	          
	          
	        }
	        reader.endArray();
	      }else {
	    	  logger.warning("忽略标头密钥: " + keyName);
	          reader.skipValue();
	      }
	    }
	    reader.endObject();
	    
	    return fields;
	  }
	  
	  /**
	   * 读取头字段
	   */
	  private static void readHeader(final ExtendedJsonReader reader, final Fields fields) {
	    
	    // The name and value are gathered before anything is added, because the two keys may
	    // appear in either order within the entry.
	    String headerName = null;
	    String headerValue = null;
	    reader.beginObject();
	    
	    while (reader.hasNext()) {
	    	
	      final String headerKey = reader.nextName();
	      if ("name".equals(headerKey)) {
	    	  headerName = reader.nextStringOrNull();
	      }else if ("value".equals(headerKey)) {
	    	  headerValue = reader.nextStringOrNull();
	      }else {
	    	  logger.warning("忽略标头行密钥: " + headerKey);
	          reader.skipValue();
	      }
	    }
	    
	    reader.endObject();
	    
	    
	    // An entry without a name is dropped, and an entry with a name but no value is added with
	    // a null value.
	    if (headerName != null) {
		      fields.addField(headerName, headerValue);
	    }
	    	

	  }
	  
	  
	  /**
	   * 读取body
	   */
	  private static BodyContent readBody(final ExtendedJsonReader reader) {
		
		// All body keys are collected first, and the content source is chosen only after the
		// object is closed.
		String charset = null;
		
		String text = null;
	    String encoding = null;
	    String encodedData = null;
	    boolean decoded = false;
	    
	    reader.beginObject();
	    while (reader.hasNext()) {
	      final String keyName = reader.nextName();
	      if ("text".equals(keyName)) {
	    	  
	        text = reader.nextStringOrNull();
	        
	      }else if ("charset".equals(keyName)) {
	    	  
	        charset = reader.nextStringOrNull();
	        
	      }else if ("encoding".equals(keyName)) {
	    	  
	        encoding = reader.nextStringOrNull();
	        
	      }else if ("encoded".equals(keyName)) {
	    	  
	        encodedData = reader.nextStringOrNull();
	        
	      }else if ("decoded".equals(keyName)) {
	    	  
	        decoded = reader.nextBoolean();
	        
	      }else {
	    	  logger.warning("忽略标头密钥: " + keyName);
	          reader.skipValue();
	      }
	      
	    }
	    
	    reader.endObject();
	    
	    // text takes priority over encoded data and is turned into bytes with the stated charset
	    // through CharsetUtils.
	    if (text != null) {
	    	return new BodyContent(CharsetUtils.toBytes(charset, text), decoded);
	    	
	    }else if (encoding != null) {
	    	// Otherwise the encoding must be base64. For example, an encoded value of AAEC decodes
	    	// to the three bytes 0, 1 and 2.
	    	if ("base64".equals(encoding)) {
	    		return new BodyContent(Base64.getDecoder().decode(encodedData), decoded);
	      }else {
	    	  // Any other encoding name aborts the import with an IllegalStateException.
	    	  throw new IllegalStateException("不支持的正文编码: " + encoding);
	      }
	    }
	    // When there is neither text nor an encoding, the body is null and only the decoded flag
	    // is kept.
	    return new BodyContent(null, decoded);
	  }

	  // 不声明地抛出受检异常
	  @SuppressWarnings("unchecked")
	  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
	    // The cast to T is erased, so the original exception is thrown as it is. The
	    // RuntimeException return type only lets callers write throw in front of the call.
	    throw (T) thrown;
	  }

}
