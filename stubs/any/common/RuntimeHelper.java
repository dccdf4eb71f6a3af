/*
 * Stand-in for the host's process helper, which is not to be had here. It starts a command found
 * on PATH, with standard error passed through to the caller's.
 */
package any.common;

import com.ibm.jac.CollectorV2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RuntimeHelper {

   public static Process exec( String command, String[] args, CollectorV2 collector ) throws IOException {
      List commandLine = new ArrayList();
      commandLine.add( command );
      commandLine.addAll( Arrays.asList( args ) );

      ProcessBuilder builder = new ProcessBuilder( commandLine );
      builder.redirectError( ProcessBuilder.Redirect.INHERIT );
      return builder.start();
   }
}
