package de.ixnovo.kondad2.shared.enumerations;

/**
 * Die KonsolidierungsArt eines Betriebs in einem Konsolidierungsjahr.
 */
public enum KonsolidierungsArt {
	/**
	 * Names are case-sensitive. v and V are distinct constants, and SQLHelper.setValue maps column
	 * text to them by exact name.
	 */
	v, V, VV, E, K, F, N
}
