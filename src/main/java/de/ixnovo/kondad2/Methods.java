package de.ixnovo.kondad2;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.kondad2.pojo.User;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Allgemeine Hilfsmethoden; dazu die Dateidialoge für Import und Export und das Öffnen eines
 * Dokuments im Client.
 */
public class Methods
{
	// Verzeichnis des letzten Dateidialogs
	private static File letztesVerzeichnis;

	/**
	 * Füllt links mit Leerzeichen auf die Länge auf, z.B. ("12", 4) wird "  12"; null gilt als
	 * Leerstring, längere Texte bleiben unverändert.
	 */
	public static String padLeft(String s, int len)
	{
		String value = s == null ? "" : s;
		return value.length() >= len ? value : " ".repeat(len - value.length()) + value;
	}

	/**
	 * Füllt rechts mit Leerzeichen auf die Länge auf, z.B. ("12", 4) wird "12  "; null gilt als
	 * Leerstring, längere Texte bleiben unverändert.
	 */
	public static String padRight(String s, int len)
	{
		String value = s == null ? "" : s;
		return value.length() >= len ? value : value + " ".repeat(len - value.length());
	}

	/**
	 * Dateidialog zum Öffnen einer Datei für den Import.
	 *
	 * @param endungen die erlaubten Endungen, getrennt durch | oder ; (z.B. "|xlsx|xls|")
	 * @param mussExistieren true: eine Datei, die es nicht gibt, gilt als Abbruch
	 * @return der Dateiname oder null bei Abbruch
	 */
	public static String showImportFileOpenDialog(B2DialogContext context, User user, String titel, String buttonText,
			String endungen, boolean mussExistieren)
	{
		JFileChooser chooser = createFileChooser(titel, buttonText, endungen);
		if (chooser.showDialog(context.getWindow().getContainer(), buttonText) != JFileChooser.APPROVE_OPTION)
			return null;
		File file = chooser.getSelectedFile();
		// The directory is kept even if the file is then rejected, so the next dialog opens there.
		letztesVerzeichnis = file.getParentFile();
		// A typed name for a file that does not exist, or a directory, counts as a cancel.
		if (mussExistieren && !file.isFile())
			return null;
		return file.getPath();
	}

	/**
	 * Dateidialog zum Speichern eines Exports; vorgeschlagen wird "titel-untertitel.endung" im
	 * Verzeichnis (null: das des letzten Dialogs).
	 *
	 * @param endungen die erlaubten Endungen, getrennt durch ; oder | (die erste ist die Vorgabe)
	 * @param endungAnhaengen true: ein Name ohne erlaubte Endung erhält die erste
	 * @param ueberschreibenFragen true: eine vorhandene Datei wird nur nach Rückfrage überschrieben
	 * @return der Dateiname oder null bei Abbruch
	 */
	public static String showExportFileOpenDialog(B2DialogContext context, User user, String titel, String untertitel,
			String buttonText, String endungen, boolean endungAnhaengen, boolean ueberschreibenFragen, String verzeichnis)
	{
		JFileChooser chooser = createFileChooser(titel, buttonText, endungen);
		if (verzeichnis != null)
			chooser.setCurrentDirectory(new File(verzeichnis));
		String[] liste = endungenListe(endungen);
		// With only a title the proposal ends in a hyphen, e.g. "Export-.xlsx"; with neither it is
		// just ".xlsx".
		String name = (titel == null ? "" : titel + "-") + (untertitel == null ? "" : untertitel);
		// Requires at least one non-blank extension in endungen.
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), name + "." + liste[0]));
		if (chooser.showDialog(context.getWindow().getContainer(), buttonText) != JFileChooser.APPROVE_OPTION)
			return null;
		File file = chooser.getSelectedFile();
		letztesVerzeichnis = file.getParentFile();
		String kleinName = file.getName().toLowerCase();
		// Case-insensitive, so "Bericht.XLSX" keeps its name; "bericht.txt" with only xlsx allowed
		// becomes "bericht.txt.xlsx".
		if (endungAnhaengen && Arrays.stream(liste).noneMatch(e -> kleinName.endsWith("." + e.toLowerCase())))
			file = new File(file.getPath() + "." + liste[0]);
		// Checked after the extension is appended, so the question concerns the file actually
		// returned; No or closing the dialog returns null.
		if (ueberschreibenFragen && file.exists() && JOptionPane.showConfirmDialog(context.getWindow().getContainer(),
				"Die Datei " + file.getName() + " gibt es schon. Überschreiben?", buttonText, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return null;
		return file.getPath();
	}

	private static JFileChooser createFileChooser(String titel, String buttonText, String endungen)
	{
		// With a null directory JFileChooser starts in the user's default directory.
		JFileChooser chooser = new JFileChooser(letztesVerzeichnis);
		chooser.setDialogTitle(titel == null ? buttonText : titel + " - " + buttonText);
		String[] liste = endungenListe(endungen);
		// The extensions also form the filter description, e.g. "xlsx, xls";
		// FileNameExtensionFilter rejects an empty list.
		chooser.setFileFilter(new FileNameExtensionFilter(String.join(", ", liste), liste));
		return chooser;
	}

	private static String[] endungenListe(String endungen)
	{
		// Splits on | or ; and drops blanks, so "|xlsx|xls|" gives [xlsx, xls]; endungen must not
		// be null.
		return Arrays.stream(endungen.split("[|;]")).filter(e -> !e.isBlank()).toArray(String[]::new);
	}

	/**
	 * Öffnet das Dokument mit dem Programm des Desktops; ohne Desktop (headless) geschieht nichts.
	 */
	public static void openDocument(String fileName)
	{
		// Checked in this order because getDesktop throws when the desktop is unsupported or
		// headless.
		if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
			return;
		try
		{
			Desktop.getDesktop().open(new File(fileName));
		}
		catch (IOException e)
		{
			// The failure only goes to the protocol; the caller gets neither a result nor an
			// exception.
			B2Protocol.getInstance().info("Das Dokument " + fileName + " kann nicht geöffnet werden: " + e.getMessage());
		}
	}
}
