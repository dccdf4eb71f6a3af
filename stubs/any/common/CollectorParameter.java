/*
 * Stand-in for the host's parameter description, which is not to be had here: how many values a
 * parameter takes (maxValues 0 for no limit) and its default. The type is not checked.
 */
package any.common;

import com.ibm.jac.CollectorV2;

public class CollectorParameter {

   String name;
   int minValues;
   int maxValues;
   Object defaultValue;

   public CollectorParameter( String name, CollectorV2 collector, int minValues, int maxValues, int type, Object defaultValue ) {
      this.name = name;
      this.minValues = minValues;
      this.maxValues = maxValues;
      this.defaultValue = defaultValue;
   }
}
