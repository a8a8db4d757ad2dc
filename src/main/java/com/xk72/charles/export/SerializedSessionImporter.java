/*
 * Loads a whole session from a file written with Java serialization by reading one Session object
 * through ClassDescriptorFixingObjectInputStream. That stream lets classes with a differing
 * serialVersionUID still resolve.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * 序列化会话导入器
 * 
 * 封装序列化格式的会话导入逻辑 
 * 
 */
public final class SerializedSessionImporter implements SessionImporter {
	
	/* (非 JSDoc)
	 * @see com.xk72.charles.export.SessionImporter#importSession(java.io.File, com.xk72.charles.model.Session)
	 */
	@Override
	public Session importSession(final File sessionFile, final Session session) {
		Session result = session;
		
		// A non-null session is rejected, because the result is always the single object read from
		// the file and could not be merged into an existing session.
		if (session != null) {
			throw new IllegalArgumentException("SerializedSessionImporter 不支持导入到现有会话中");
		}
		
		try (FileInputStream in = new FileInputStream(sessionFile); ObjectInputStream stream = new ClassDescriptorFixingObjectInputStream(in)) {
	  	     
             result = (Session)stream.readObject();
	  	        
	  	   }
	  	 
	  	
		catch (final ClassNotFoundException e) {
			// Checked exceptions escape through sneakyThrow unchanged, so callers can receive an
			// IOException even though importSession declares none.
			throw sneakyThrow(new IOException("无法加载会话文件: " + e));
		}
		catch (final IOException e) {
			throw sneakyThrow(e);
		}

	  	return result;
	   }
	
	// 不声明地抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
