/*
 * Host example: a stand-in for the program that loads collector plug-ins, which is not rebuilt
 * here. It does the host's part and no more: creates the collector, hands it the command-line
 * arguments as its FILE values, runs it and prints each returned table.
 */
import com.ibm.jac.Message;

import java.util.Arrays;
import java.util.Vector;

import win.multi.ExplicitRightsV1;

public class CollectorHost {

   public static void main( String[] args ) {
      ExplicitRightsV1 collector = new ExplicitRightsV1();

      System.out.println( collector.getDescription() );
      System.out.println( "Release " + collector.getReleaseNumber() + ", compatible OS " + Arrays.asList( collector.getCompatibleOS() )
                          + ", parameters " + collector.getParameters() );

      collector.setParameterValues( "FILE", new Vector( Arrays.asList( args ) ) );
      Message[] messages = collector.executeV2();

      for (int i = 0; i < messages.length; i++) {
         System.out.println( messages[i].getName() );
         for (int j = 0; j < messages[i].getDataVector().size(); j++) {
            System.out.println( "   " + Arrays.asList( (Object[]) messages[i].getDataVector().get( j ) ) );
         }
      }
   }
}
