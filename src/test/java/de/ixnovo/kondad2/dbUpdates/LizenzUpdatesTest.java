/*
 * Tests the license conversions ConvertLizenz2 and ConvertMandanten on a license stored as one row
 * of btfsystem. storeLizenz builds the XML (mandant "0001", one version, a feature list), encrypts
 * it with B2Utils.cryptStream and stores it Base64-encoded. readMandant reverses these steps after
 * the conversion, and features turns each feature element into a single string that can be
 * compared.
 */
package de.ixnovo.kondad2.dbUpdates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixnovo.Basics.B2Base64;
import de.ixnovo.Basics.B2Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class LizenzUpdatesTest extends DbTest {

    /**
     * Package prefix of the pojo classes, used as the start of XML element names; features removes
     * it again to get the bare class name.
     */
    private static final String P = "de.ixnovo.kondad2.pojo.";

    private static String feature(String cls, String id, String name, String gueltigBis) {
        // gueltigBis is passed as ready-made XML, so a test can supply a date, an empty element or
        // an element carrying only a reference attribute.
        return "<" + P + cls + "><id>" + id + "</id><name>" + name + "</name><bezeichnung>" + name + "</bezeichnung>" + gueltigBis + "</" + P + cls + ">";
    }

    private void storeLizenz(String features) throws Exception {
        String xml = "<lizenz><mandantList><" + P + "LizenzV2Mandant><name>0001</name><versionList><" + P + "LizenzV2Version><featureList>"
                + features + "</featureList></" + P + "LizenzV2Version></versionList></" + P + "LizenzV2Mandant></mandantList></lizenz>";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        B2Utils.cryptStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), bos);
        // btfsystem is created here, so storeLizenz can run only once per test.
        create("btfsystem", "lizenz");
        exec("insert into btfsystem values(?)", B2Base64.byteArrayToBase64(bos.toByteArray()));
    }

    private Element readMandant() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        B2Utils.decryptStream(new ByteArrayInputStream(B2Base64.base64ToByteArray(one("select lizenz from btfsystem"))), bos);
        Element root = new SAXBuilder().build(new StringReader(bos.toString(StandardCharsets.UTF_8))).getRootElement();
        // Takes the first LizenzV2Mandant element, which in these tests is mandant "0001".
        return root.getChild("mandantList").getChild(P + "LizenzV2Mandant");
    }

    /** Die Features als "Klasse:id:name:bezeichnung:reference von gueltigBis". */
    private static List<String> features(Element mandant) {
        Element featureList = mandant.getChild("versionList").getChild(P + "LizenzV2Version").getChild("featureList");
        // Without a gueltigBis element the last field is "". With an element that has no reference
        // attribute, the null attribute value is concatenated as "null". For example, a
        // date-valued gueltigBis on feature 1 gives
        // "LizenzV2FeatureMain:1:GA:Gesamtabschluss:null".
        return featureList.getChildren().stream().map(f -> f.getName().substring(P.length()) + ":" + f.getChildText("id") + ":" + f.getChildText("name")
                + ":" + f.getChildText("bezeichnung") + ":" + (f.getChild("gueltigBis") == null ? "" : f.getChild("gueltigBis").getAttributeValue("reference")))
                .collect(Collectors.toList());
    }

    @Test
    void convertLizenz2TurnsMainIntoGaAndAppendsKr() throws Exception {
        // Feature 2's gueltigBis refers by relative path to the gueltigBis of the first
        // LizenzV2Feature instead of holding its own value.
        storeLizenz(feature("LizenzV2Feature", "1", "MAIN", "<gueltigBis>2030-12-31</gueltigBis>")
                + feature("LizenzV2Feature", "2", "BERICHT", "<gueltigBis reference=\"../../" + P + "LizenzV2Feature/gueltigBis\"/>"));
        ConvertLizenz2.execute(sql);
        // Expected result: MAIN keeps id 1 but becomes LizenzV2FeatureMain named GA. BERICHT moves
        // to id 3, and its reference path now names the renamed class. A new KR main feature with
        // id 2 and no gueltigBis comes last.
        assertEquals(List.of("LizenzV2FeatureMain:1:GA:Gesamtabschluss:null",
                "LizenzV2Feature:3:BERICHT:BERICHT:../../" + P + "LizenzV2FeatureMain/gueltigBis",
                "LizenzV2FeatureMain:2:KR:Konzernreporting:"), features(readMandant()));
    }

    @Test
    void convertMandantenAddsBundeslandAndSetsAppMode() throws Exception {
        storeLizenz(feature("LizenzV2FeatureMain", "1", "GA", "<gueltigBis/>") + feature("LizenzV2FeatureMain", "2", "KR", "<gueltigBis>2030-12-31</gueltigBis>"));
        // Mandant 0001 matches the license entry; 0002 has no entry in the license.
        create("mandanten", "mandant, bundesland, appmode");
        exec("insert into mandanten values('0001','NRW',null),('0002','BY',null)");
        ConvertMandanten.execute(sql);
        Element mandant = readMandant();
        // The bundesland of 0001 from the mandanten table is written into the mandant element of
        // the license XML.
        assertEquals("NRW", mandant.getChildText("bundesland"));
        assertEquals("LizenzV2FeatureMain:2:KR:Konzernreporting:", features(mandant).get(2));
        // Only 0001, the mandant present in the license, gets appmode KR; 0002 keeps null.
        assertEquals(List.of("0001|KR", "0002|null"), rows("select mandant, appmode from mandanten order by 1"));
    }
}
