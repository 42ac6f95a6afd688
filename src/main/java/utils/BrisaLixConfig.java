/*
 * Holds the program-wide constants: the version and debug flag, an eight-color palette, pie glyph
 * size and animation length, the data-domain names with a map from each name to a palette color,
 * and the SCALING enum. Its display labels let a selected item be turned back into a constant.
 * BRISALIX_DIR is the only field that can change, and it starts as null.
 */
package utils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * Stores BrisaLix constants
 *
 */

public class BrisaLixConfig 
{
	// if true, prints debugging output
	public static final boolean DEBUG = false;
	

	// Version number of app
	public static final String BRISALIX_VERSION = "2.1";
	
	// CONFIG directory for user files
	public static File BRISALIX_DIR = null;
	
	// TODO make this load in properties?
	public static final Color[] MODENA_COLORS = {
		Color.web("#f3622d"), // red
		Color.web("#fba71b"), // orange
		Color.web("#57b757"), // green
		Color.web("#41a9c9"), // blue
		Color.web("#4258c9"), // dark blue
		Color.web("#9a42c8"), // purple
		Color.web("#c84164"), // plum
		Color.web("#888888"), // gray
	};
	
	
	// Default size for glyphs
	public static final double PIE_SIZE = 100;
	public static final double PIE_PADDING = 0.05;
	public static final double PIE_INNER_RADIUS = 0.1;
	public static final Duration PIE_DURATION = Duration.millis(500);
	
	
	// Literal color constants
	public static final String ALL = "All";
	public static final String ASSAY = "Assay";
	public static final String PATHWAY = "Pathway";
	public static final String CHEMPROP = "ChemProp";
	public static final String EXPOSURE = "Exposure";
	public static final String TOXREFDB = "ToxRefDB";
	public static final String OTHER = "Other";
	
	/**
	 * Only five domains are listed here; ALL and OTHER still get colors in COLORS.
	 */
	public static final String[] TYPES = {ASSAY, PATHWAY, CHEMPROP, EXPOSURE, TOXREFDB};
	
	public static final Map<String, Color> COLORS;
	static {
		// Names map to palette entries by position, 0 for ALL up to 6 for OTHER, so the gray at
		// index 7 is left unused. The map is filled first and then wrapped read-only, so a put
		// from outside throws UnsupportedOperationException.
		Map<String, Color> temp = new HashMap<>();
		temp.put(ALL, MODENA_COLORS[0]);
		temp.put(ASSAY, MODENA_COLORS[1]);
		temp.put(PATHWAY, MODENA_COLORS[2]);
		temp.put(CHEMPROP, MODENA_COLORS[3]);
		temp.put(EXPOSURE, MODENA_COLORS[4]);
		temp.put(TOXREFDB, MODENA_COLORS[5]);
		temp.put(OTHER, MODENA_COLORS[6]);
		
		COLORS = Collections.unmodifiableMap(temp);
	}

	

	/**
	 * Each constant's label, returned by toString, is its formula; for example LOG10 shows as
	 * "-log10(x)+6".
	 */
	public enum SCALING {
		LOG10("-log10(x)+6"),
		MAX("-log10(x)+log10(max(x))"),
		HITCOUNT("hit count"),
		LN("-ln(x)"),
		SQRT("sqrt(x)"),
		LINEAR("linear(x)");
		
		String name;
		
		/**
		 * Reverses toString by matching the selected item against the labels, so "sqrt(x)" gives
		 * SQRT. A null or non-String item, or an unmatched string, falls back to LINEAR. The
		 * constant's own name, such as "SQRT", also falls back to LINEAR.
		 */
		public static SCALING getType(Object selectedItem) {
			if(selectedItem instanceof String) {
				String s = (String) selectedItem;
				
				for(SCALING scal : SCALING.values()) {
					if(s.equals(scal.toString())) {
						return scal;
					}
				}
			}
			
			// default value is linear
			return LINEAR;
		}
		
		SCALING(String name)
		{ 
			this.name=name;
		}
		
		public String toString() {
			return name;
		}
	}
	
}
