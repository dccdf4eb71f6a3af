/*
 * Stand-in for the host's collector logger, which is not to be had here. Lines go to standard
 * error, or to standard output once setAppendToStdout(true); debug lines only when the JVM runs
 * with -Ddebug=true.
 */
package any.common;

import com.ibm.jac.Message;

public class Logger {

   private String owner;
   private boolean appendToStdout;

   public Logger( Object owner ) {
      this.owner = owner.getClass().getName();
   }

   public void setAppendToStdout( boolean appendToStdout ) {
      this.appendToStdout = appendToStdout;
   }

   public void logCollectorEntryInformation() {
      log( "INFO", "Starting collector " + owner );
   }

   /**
    * Logs a line per returned table with its number of rows; the first element of a table's data
    * vector holds its column names.
    */
   public void logResultMessages( Message[] messages ) {
      for (int i = 0; i < messages.length; i++) {
         log( "INFO", messages[i].getName() + ": " + ( messages[i].getDataVector().size() - 1 ) + " rows" );
      }
   }

   public void debug( String text ) {
      if ( Boolean.getBoolean( "debug" ) )
         log( "DEBUG", text );
   }

   public void warn( String text ) {
      log( "WARN", text );
   }

   public void error( String text ) {
      log( "ERROR", text );
   }

   private void log( String level, String text ) {
      ( appendToStdout ? System.out : System.err ).println( level + " " + owner + ": " + text );
   }
}
