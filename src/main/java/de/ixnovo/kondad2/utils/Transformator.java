package de.ixnovo.kondad2.utils;

import de.ixnovo.kondad2.pojo.TransformationsRegel;
import de.ixnovo.kondad2.shared.exception.TransformatorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Platzhalter (stand-in): Das Umsetzen einer Importdatei nach den Zeilen einer
 * Transformationsregel ist in diesem Programm nicht enthalten. Eine Regel ohne Zeilen gibt die
 * Datei unverändert weiter, jede andere wird mit einer TransformatorException abgewiesen.
 */
public class Transformator {

	/**
	 * Liefert die Importdatei für die Regel als neuen Strom; der Aufrufer darf den übergebenen
	 * danach schließen.
	 *
	 * @param inputStream Importdatei
	 * @param regel       Transformationsregel
	 * @param zeilen      Zeilen der Regel (TransformationsRegelService.getAllZeilen)
	 * @param parameter   nicht verwendet
	 * @throws TransformatorException wenn die Regel Zeilen hat
	 * @throws IOException            beim Lesen der Importdatei
	 */
	public static InputStream process(InputStream inputStream, TransformationsRegel regel, List<?> zeilen, Object parameter) throws TransformatorException, IOException {
		// A rule without lines copies the whole file into memory. readAllBytes reads to the end,
		// so the caller's stream is used up and may be closed.
		if (zeilen == null || zeilen.isEmpty())
			return new ByteArrayInputStream(inputStream.readAllBytes());
		// Any rule with lines ends here. regel is read only on this path, so it must be non-null
		// whenever lines are given.
		throw new TransformatorException("Transformationsregel " + regel.getName()
				+ ": Transformationen sind in diesem Programm nicht verfügbar.");
	}
}
