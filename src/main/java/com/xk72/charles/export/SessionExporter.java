/*
 * Saves transactions as a Java-serialized Session. export clones each transaction from the source
 * into a new Session, then hands it to writeSession. writeSession writes that Session with an
 * ObjectOutputStream and closes it, which also closes the given stream.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionSource;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

public class SessionExporter extends AbstractExporter {
   private static String description = "Charles会话文件";
   private static String extension = "chls";

   @Override
   public final void writeSession(Session session, OutputStream stream) {
      try {
         ObjectOutputStream out = new ObjectOutputStream(stream);
         Throwable primary = null;

         try {
            out.writeObject(session);
         } catch (Throwable e) {
            primary = e;
            throw e;
         } finally {
            // When the write failed, a failure while closing is attached to the first error as
            // suppressed instead of replacing it.
            if (primary != null) {
               try {
                  out.close();
               } catch (Throwable closeError) {
                  primary.addSuppressed(closeError);
               }
            } else {
               out.close();
            }
         }
      } catch (Throwable e) {
         // Rethrows any caught Throwable, checked ones included, without wrapping it, even though
         // the method declares none.
         throw sneakyThrow(e);
      }
   }

   @Override
   public final void export(TransactionSource source, OutputStream stream) {
      Session session = new Session();
      Iterator iterator = source.getTransactions().iterator();

      while(iterator.hasNext()) {
         Transaction transaction = (Transaction)iterator.next();
         // Each transaction is cloned, so the saved Session holds copies rather than the source's
         // own objects.
         session.addTransaction((Transaction)transaction.clone());
      }

      this.writeSession(session, stream);
   }

   @Override
   public final String getExtension() {
      return extension;
   }

   @Override
   public final String getDescription() {
      return description;
   }

   // Rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
