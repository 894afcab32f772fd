/*
 * Holds one shared, mutable static map from Integer keys to Integer values.
 */
package audio.lookup;

import java.util.HashMap;

public class IntegerLookup {
	public static final HashMap<Integer, Integer> CODES = new HashMap<Integer, Integer> ();
}
