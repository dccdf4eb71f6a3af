/*
 * Stand-in for the host's collector base class, which is not to be had here. It holds only the
 * members that win.multi.ExplicitRightsV1, the stand-ins beside it and the host example call.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

public abstract class CollectorV2 {

   // Parameter name to the Vector of values the host handed in
   private Hashtable parameterValues = new Hashtable();

   public abstract Message[] executeV2();

   public abstract CollectorTable[] getTables();

   public abstract Vector getParameters();

   public abstract int getReleaseNumber();

   public abstract String[] getCompatibleOS();

   public abstract String getDescription();

   /**
    * Called by the host before executeV2
    */
   public void setParameterValues( String name, Vector values ) {
      parameterValues.put( name, values );
   }

   /**
    * @return the values handed in for the parameter, or null if none were
    */
   public Vector getParameterValues( String name ) {
      return (Vector) parameterValues.get( name );
   }

   /**
    * Prints a message for the user on standard output: its id, then its text with the arguments
    * filled in.
    */
   public void logMessage( String id, String catalog, String text, Object[] args ) {
      System.out.println( id + " " + MessageFormat.format( text, args ) );
   }

   public void stackTrace( Throwable exc, String className, String method ) {
      System.err.println( "Exception in " + className + "." + method + ":" );
      exc.printStackTrace();
   }

   /**
    * Traces a method on standard error when the JVM runs with -Ddebug=true
    */
   public void entryExit( Object owner, String method ) {
      if ( Boolean.getBoolean( "debug" ) )
         System.err.println( "TRACE " + owner.getClass().getName() + "." + method );
   }

   /**
    * Description of one output table: its name and its columns in order
    */
   public static class CollectorTable {

      private String name;
      private Vector columns = new Vector();

      public CollectorTable( String name ) {
         this.name = name;
      }

      public void addColumn( Column column ) {
         columns.add( column );
      }

      public Vector getColumns() {
         return columns;
      }

      /**
       * A column; the stand-in keeps its name only and checks no types or lengths.
       */
      public static class Column {

         private String name;

         public Column( String name, int type, int length ) {
            this.name = name;
         }

         public String getName() {
            return name;
         }
      }
   }
}
