/*
 * Stand-in for the host's collector exception, which is not to be had here. It carries a message
 * id and its text, and turns them into the single error message a collector returns.
 */
package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.text.MessageFormat;

public class CollectorException extends Exception {

   private String id;
   private String text;

   public CollectorException( String id, String catalog, String text, Object[] args ) {
      this( id, MessageFormat.format( text, args ) );
   }

   private CollectorException( String id, String text ) {
      super( id + " " + text );
      this.id = id;
      this.text = text;
   }

   public Message[] getErrorMessages( CollectorV2 collector ) {
      return errorMessages( collector, id, text );
   }

   /**
    * Wraps any other exception: its class name stands in the place of the id
    */
   public static Message[] createErrorMessagesFromException( CollectorV2 collector, Exception exc ) {
      return errorMessages( collector, exc.getClass().getName(), String.valueOf( exc.getMessage() ) );
   }

   private static Message[] errorMessages( CollectorV2 collector, String id, String text ) {
      Message message = new Message( collector.getClass().getName() + " error" );
      message.getDataVector().add( new Object[] { id, text } );
      return new Message[] { message };
   }
}
