package de.ixnovo.kondad2.shared.enumerations;

/**
 * Unterarten von Konten, jeweils als einstelliger Kennbuchstabe.
 */
public enum KontenUnterart {
	/**
	 * Single-letter codes; name() is the key, so renaming a constant changes stored values.
	 */
	A,
	B,
	E,
	F,
	L,
	O,
	Q,
	R,
	S,
	U,
	V,
	X
}
