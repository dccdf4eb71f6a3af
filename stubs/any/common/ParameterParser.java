/*
 * Stand-in for the host's parameter parser, which is not to be had here. It checks the values the
 * host handed the collector against each parameter's limits and reads the process environment.
 */
package any.common;

import com.ibm.jac.CollectorV2;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ParameterParser {

   private static final String CATALOG = "com.ibm.jac.msg.CollectorMessages";

   private CollectorV2 collector;

   public ParameterParser( CollectorV2 collector ) {
      this.collector = collector;
   }

   /**
    * @return each parameter name mapped to the Vector of its values, or of its default when none
    *         were handed in
    * @throws CollectorException when a parameter has fewer values than it needs, or more than it
    *         takes
    */
   public Hashtable parseParameters( CollectorParameter[] parameters ) throws CollectorException {
      Hashtable parsed = new Hashtable();

      for (int i = 0; i < parameters.length; i++) {
         CollectorParameter parameter = parameters[i];
         Vector values = collector.getParameterValues( parameter.name );

         if ( values == null )
            values = new Vector();
         if ( values.isEmpty() && parameter.defaultValue != null )
            values.add( parameter.defaultValue );

         if ( values.size() < parameter.minValues )
            throw new CollectorException( "PARAM0001E", CATALOG, "The {0} parameter needs at least {1} values; {2} were given.",
                                          new Object[] { parameter.name, new Integer( parameter.minValues ), new Integer( values.size() ) } );
         if ( parameter.maxValues != 0 && values.size() > parameter.maxValues )
            throw new CollectorException( "PARAM0002E", CATALOG, "The {0} parameter takes at most {1} values; {2} were given.",
                                          new Object[] { parameter.name, new Integer( parameter.maxValues ), new Integer( values.size() ) } );
         parsed.put( parameter.name, values );
      }
      return parsed;
   }

   /**
    * @return the process environment
    */
   public static Properties getEnvVariables() {
      Properties variables = new Properties();
      variables.putAll( System.getenv() );
      return variables;
   }
}
