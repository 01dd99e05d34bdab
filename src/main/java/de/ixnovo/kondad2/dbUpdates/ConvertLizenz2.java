/*
 * Reads the license from the first row of btfsystem, Base64-decodes and decrypts it into XML,
 * rewrites the features of every version of every mandant, then serializes, encrypts,
 * Base64-encodes and stores it again. MAIN features become GA features with the element name
 * LizenzV2FeatureMain, all other features get their id raised by one, and each version gets a KR
 * feature with id 2 appended. A null or empty license leaves btfsystem unchanged. Running it twice
 * would raise the ids again and append a second KR feature to each version.
 */
package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.Basics.B2Base64;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.halloServer.AbstractSql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

public class ConvertLizenz2 {
    public static void execute(AbstractSql sql) throws Exception {
        // Lizenz entschlüsseln, umstellen und wieder speichern
        ResultSet rs = sql.executeQuery("select lizenz from btfsystem", null);
        try {
            if (rs.next()) {
                String lizenz = rs.getString(1);
                // Without a stored license, nothing is parsed and no update is issued.
                if (lizenz != null && !lizenz.isEmpty()) {
                    // Entschlüsseln
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] b = B2Base64.base64ToByteArray(lizenz);
                    B2Utils.decryptStream(new ByteArrayInputStream(b), bos);
                    SAXBuilder builder = new SAXBuilder();
                    // Keine DOCTYPE-Deklarationen (externe Entities) zulassen
                    builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    // The reader decodes as UTF-8, matching the UTF-8 bytes produced when the
                    // document is written back.
                    try (Reader reader = new InputStreamReader(new ByteArrayInputStream(bos.toByteArray()), StandardCharsets.UTF_8)) {
                        InputSource is = new InputSource(reader);
                        Document doc = builder.build(is);
                        Element root = doc.getRootElement();
                        // mandantList, versionList, featureList and each feature's name and id are
                        // expected to exist, since getChild returns null for a missing child and
                        // the next call on it would throw.
                        Element mandantList = root.getChild("mandantList");
                        for (Element m : new ArrayList<>(mandantList.getChildren("de.ixnovo.kondad2.pojo.LizenzV2Mandant"))) {
                            Element versionList = m.getChild("versionList");
                            for (Element v : new ArrayList<>(versionList.getChildren("de.ixnovo.kondad2.pojo.LizenzV2Version"))) {
                                Element featureList = v.getChild("featureList");
                                // The children are copied into a new list because getChildren is a
                                // live view filtered by element name, and renaming f to
                                // LizenzV2FeatureMain would drop it from that view while it is
                                // being iterated.
                                for (Element f : new ArrayList<>(featureList.getChildren("de.ixnovo.kondad2.pojo.LizenzV2Feature"))) {
                                    Element name = f.getChild("name");
                                    // The comparison ignores case, so "main" and "Main" are
                                    // converted as well.
                                    if (name.getText().equalsIgnoreCase("MAIN")) {
                                        // Alle MAIN Features werden zu Gesamtabschluss (GA)
                                        name.setText("GA");
                                        f.setName("de.ixnovo.kondad2.pojo.LizenzV2FeatureMain");
                                        Element bezeichnung = f.getChild("bezeichnung");
                                        bezeichnung.setText("Gesamtabschluss");
                                    } else {
                                        // Id der übrigen Features hochzählen
                                        Element id = f.getChild("id");
                                        // The id text must parse as an integer, otherwise
                                        // Integer.valueOf throws and nothing is saved. Example: id
                                        // "1" becomes "2", id "3" becomes "4".
                                        id.setText("" + (Integer.valueOf(id.getText()) + 1));
                                    }
                                    // Referenzen im gültigBis-Element korrigieren
                                    Element gueltigBis = f.getChild("gueltigBis");
                                    if (gueltigBis != null) {
                                        Attribute ref = gueltigBis.getAttribute("reference");
                                        if (ref != null) {
                                            String value = ref.getValue();
                                            // The pattern escapes the dots and requires the slash
                                            // right after Feature, so a path already containing
                                            // LizenzV2FeatureMain/ does not match again. Example:
                                            // "../de.ixnovo.kondad2.pojo.LizenzV2Feature/gueltigBis"
                                            // becomes
                                            // "../de.ixnovo.kondad2.pojo.LizenzV2FeatureMain/gueltigBis".
                                            String newValue = value.replaceAll("de\\.ixnovo\\.kondad2\\.pojo\\.LizenzV2Feature/", "de.ixnovo.kondad2.pojo.LizenzV2FeatureMain/");
                                            if (!value.equals(newValue)) {
                                                ref.setValue(newValue);
                                            }
                                        }
                                    }
                                }
                                // Konzernreporting anhängen
                                Element krF = new Element("de.ixnovo.kondad2.pojo.LizenzV2FeatureMain");
                                addChild(krF, "id", "2");
                                addChild(krF, "name", "KR");
                                addChild(krF, "bezeichnung", "Konzernreporting");
                                // The parent element gets no text, only a reference attribute
                                // whose relative path climbs three levels from it: to krF, to
                                // featureList, then to the version element v.
                                Element parent = addChild(krF, "parent", null);
                                parent.setAttribute("reference", "../../..");
                                featureList.addContent(krF);
                            }
                        }
                        // Document serialisieren
                        Format fmt = Format.getRawFormat();
                        fmt.setEncoding("UTF-8");
                        fmt.setOmitDeclaration(true);
                        fmt.setOmitEncoding(true);
                        lizenz = new XMLOutputter(fmt).outputString(doc);
                        // Verschlüsseln
                        bos = new ByteArrayOutputStream();
                        B2Utils.cryptStream(new ByteArrayInputStream(lizenz.getBytes("UTF-8")), bos);
                        // In Datenbank speichern
                        sql.executeUpdate("update btfsystem set lizenz=?", new Object[]{B2Base64.byteArrayToBase64(bos.toByteArray())});
                    }
                }
            }
        } finally {
            // The result set is closed even when decryption, parsing or the update fails.
            sql.close(rs);
        }
    }

    /**
     * Creates an element with the given name, appends it as the last child of parent and returns
     * it so callers can add attributes. A null text leaves the element empty, as used for the
     * parent reference.
     */
    private static Element addChild(Element parent, String name, String text) {
        Element child = new Element(name);
        if (text != null)
            child.setText(text);
        parent.addContent(child);
        return child;
    }
}
