package de.ixnovo.kondad2.shared.enumerations;

/**
 * ValidateMode wird bei der Validierung von POJO-Daten mitgegeben, damit
 * je nach Status des Datensatzes die Validierung durchgeführt werden kann.
 */
public enum ValidateMode {
	/**
	 * Order matters if ordinal() is ever relied on; only name and order are defined here.
	 */
	INSERT, UPDATE, DELETE;
}
