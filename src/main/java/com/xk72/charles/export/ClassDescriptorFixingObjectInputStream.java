/*
 * Reads Java-serialized objects and lets classes load even when their serialVersionUID differs
 * from the local class. Each class descriptor read from the stream is compared with the descriptor
 * of the local class of the same name. When the two UIDs differ, the stream descriptor's UID is
 * overwritten through reflection with the local value before the descriptor is returned.
 */
package com.xk72.charles.export;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.util.logging.Logger;

/**
 * 这个 ObjectInputStream 子类用于在等效的类可用时修复“SerialVersionUIDs”之间的不匹配
 * 
 * 用法::
 * <code>
 *  ObjectInputStream ois = new ClassDescriptorFixingObjectInputStream(new FileInputStream(file));
 * </code>
 */
public final class ClassDescriptorFixingObjectInputStream extends ObjectInputStream {
  
	/**
	 * Messages are logged under the SerializedSessionImporter logger name, so they appear with
	 * that importer's output.
	 */
	private static final Logger logger = Logger.getLogger(SerializedSessionImporter.class.getName());
  
  /**
   * @param in input stream of the File
   * @throws IOException should any error occur
   */
  public ClassDescriptorFixingObjectInputStream(final InputStream in) throws IOException {
	super(in);
  }
  
  /* (非 JSDoc)
   * 
   * @see java.io.ObjectInputStream#readClassDescriptor()
   */
  @Override
  protected ObjectStreamClass readClassDescriptor()throws IOException, ClassNotFoundException {
    // This descriptor holds the writer's UID, and the stream later checks this same object against
    // the local class, so this is the object that gets altered.
    ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();
    
    final Class<?> localClass;
    try {
      // The class is loaded by the name recorded in the stream.
      localClass = Class.forName(resultClassDescriptor.getName());
      
    } catch (final ClassNotFoundException e) {
    	logger.severe("没有本地类 " + resultClassDescriptor.getName() + ": " + e);
        // When the class is missing locally, the failure is only logged and the descriptor goes
        // back untouched for the stream's own class resolution.
        return resultClassDescriptor;
    }
    
    // lookup returns null for classes that are not Serializable, and then no UID comparison is
    // made.
    final ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
    
    if (localClassDescriptor != null) {
    	
    	// 获得 UID
      final long localSUID = localClassDescriptor.getSerialVersionUID();
      final long externalSuid = resultClassDescriptor.getSerialVersionUID();
      
      // For example, if the stream UID is 1 and the local UID is 2, the private suid field is set
      // to 2. If the UIDs are equal, the descriptor is left alone.
      if (externalSuid != localSUID) {
    	  
        // If reflection fails, the error is only logged and the descriptor keeps the stream's UID.
        try {
        	
        	//反射获得field
        	Field declaredField = resultClassDescriptor.getClass().getDeclaredField("suid");
        	
        	//可以访问
        	declaredField.setAccessible(true);
        	
        	//对象以及值为 localSUID
        	declaredField.set(resultClassDescriptor, localSUID);
        	
        } catch (final NoSuchFieldException e) {
        	logger.severe("未能诊断 resultClassDescriptor: " + e );
        } catch (final SecurityException e) {
        	logger.severe("未能诊断 resultClassDescriptor: " + e );
        } catch (final IllegalArgumentException e) {
        	logger.severe("未能诊断 resultClassDescriptor: " + e );
        } catch (final IllegalAccessException e) {
        	logger.severe("未能诊断 resultClassDescriptor: " + e );
        }
      }
    }
    
    // The caller gets the very instance read from the stream, now possibly carrying the local UID,
    // so the stream sees matching UIDs when it resolves the class.
    return resultClassDescriptor;
  }

}
