/*
 * Collects each mandant's bundesland from mandanten, then decrypts the license stored in
 * btfsystem, adds a bundesland element to every mandant entry and notes, per mandant, whether a GA
 * or KR feature with a non-empty gueltigBis exists. Each version also gets a KR feature appended
 * before the license is encrypted and saved again. Only after that are the noted names written to
 * mandanten.appmode. The bundesland map has to be filled first because it is looked up while the
 * license is rewritten. Mandants without a qualifying feature keep their appmode.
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
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

public class ConvertMandanten {
    public static void execute(AbstractSql sql) throws Exception {
        // Keys are the mandant values exactly as stored in mandanten. The lookup later uses the
        // trimmed name text from the license, so a padded key would not be found.
        Map<String, String> mandantBundesland = new HashMap<>();
        ResultSet rs = sql.executeQuery("select mandant,bundesland from mandanten", null);
        try {
            while (rs.next())
                mandantBundesland.put(rs.getString(1), rs.getString(2));
        } finally {
            sql.close(rs);
        }

        Map<String, String> mandantAppMode = new HashMap<>();
        rs = sql.executeQuery("select lizenz from btfsystem", null);
        try {
            if (rs.next()) {
                String lizenz = rs.getString(1);
                if (lizenz != null && !lizenz.isEmpty()) {
                    // Entschlüsseln
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] b = B2Base64.base64ToByteArray(lizenz);
                    B2Utils.decryptStream(new ByteArrayInputStream(b), bos);
                    SAXBuilder builder = new SAXBuilder();
                    // Keine DOCTYPE-Deklarationen (externe Entities) zulassen
                    builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    try (Reader reader = new InputStreamReader(new ByteArrayInputStream(bos.toByteArray()), StandardCharsets.UTF_8)) {
                        InputSource is = new InputSource(reader);
                        Document doc = builder.build(is);
                        Element root = doc.getRootElement();
                        Element mandantList = root.getChild("mandantList");
                        // The child lists are copied before iterating because elements are added
                        // to the same parents inside the loops.
                        for (Element m : new ArrayList<>(mandantList.getChildren("de.ixnovo.kondad2.pojo.LizenzV2Mandant"))) {
                            // Bundesland hinzufügen
                            String mandant = Optional.ofNullable(m.getChildTextTrim("name")).orElse("");
                            // A mandant missing from mandanten gets a null lookup, so an empty
                            // bundesland element is added.
                            addChild(m, "bundesland", mandantBundesland.get(mandant));
                            Element versionList = m.getChild("versionList");
                            for (Element v : new ArrayList<>(versionList.getChildren("de.ixnovo.kondad2.pojo.LizenzV2Version"))) {
                                Element featureList = v.getChild("featureList");
                                // Only features already tagged LizenzV2FeatureMain are inspected.
                                // The KR feature appended below is not in this copied list.
                                for (Element f : new ArrayList<>(featureList.getChildren("de.ixnovo.kondad2.pojo.LizenzV2FeatureMain"))) {
                                    // Gesamtabschluss und Konzernreporting ermitteln
                                    String name = Optional.ofNullable(f.getChildTextTrim("name")).orElse("");
                                    String gueltigBis = Optional.ofNullable(f.getChildTextTrim("gueltigBis")).orElse("");
                                    // A later match overwrites an earlier one for the same
                                    // mandant, so with qualifying GA then KR features, in any
                                    // version, the last one in document order is stored, e.g.
                                    // "KR".
                                    if ((name.equalsIgnoreCase("GA") || name.equalsIgnoreCase("KR")) && !gueltigBis.isEmpty()) {
                                        mandantAppMode.put(mandant, name);
                                    }
                                }
                                // Konzernreporting anhängen
                                Element krF = new Element("de.ixnovo.kondad2.pojo.LizenzV2FeatureMain");
                                addChild(krF, "id", "2");
                                addChild(krF, "name", "KR");
                                addChild(krF, "bezeichnung", "Konzernreporting");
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
            // Mandanten bearbeiten
            B2Utils.dumpMap("APPMODE", mandantAppMode);
            // The lambda cannot throw the checked SQLException or ParseException, so they are
            // wrapped. The first failure stops the remaining updates, and HashMap order decides
            // which mandants were already written.
            mandantAppMode.forEach((k,v) -> {
                try {
                    sql.executeUpdate("update mandanten set appmode=? where mandant=?", new Object[]{v, k});
                } catch (SQLException | ParseException e) {
                    throw new RuntimeException(e);
                }
            });
        } finally {
            // This closes the license result set. The first result set was already closed above.
            sql.close(rs);
        }
    }

    /**
     * Same helper as in the license conversion: appends a new child with optional text and returns
     * it for further attributes.
     */
    private static Element addChild(Element parent, String name, String text) {
        Element child = new Element(name);
        if (text != null)
            child.setText(text);
        parent.addContent(child);
        return child;
    }
}
