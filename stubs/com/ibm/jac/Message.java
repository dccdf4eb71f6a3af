/*
 * Stand-in for the host's result message, which is not to be had here: a named table whose data
 * vector holds one Object[] per row.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message {

   private String name;
   private Vector dataVector = new Vector();

   public Message( String name ) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public Vector getDataVector() {
      return dataVector;
   }
}
