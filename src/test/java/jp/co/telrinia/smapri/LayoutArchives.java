/*
 * Builds zip archives of layout XML for the layout library tests. INDEX names format 1 as
 * FORMAT1.XML and table 1 as TABLE1.XML. FORMAT takes four inputs in order: a name of up to 6
 * characters, an 8-digit barcode code, a table entry and a quantity. Its commands put the name
 * after H0100, the code after B, the looked-up value after L and the quantity after Q. The
 * two-argument write with a format string bundles INDEX, TABLE and that format, while the map form
 * takes any names and contents, so tests can alter the index.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the layout archives the tests use: INDEX.XML with one format (id 1), one table (id 1)
 * and the files they name.
 */
public class LayoutArchives {

    /**
     * The tests look up format 1, and its table field reads table 1; both numbers must match these
     * entries.
     */
    public static final String INDEX =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<contents version=\"1.5\" productName=\"test\" creationTime=\"2026-01-02T03:04:05\">"
        + "<projectName>Shop</projectName><commercialUse>true</commercialUse>"
        + "<printer resolution=\"203\">CL4</printer><SBPLVersion>1</SBPLVersion>"
        + "<formats><format idNumber=\"1\" name=\"Label\" searchName=\"label\">FORMAT1.XML</format></formats>"
        + "<tables><table idNumber=\"1\" name=\"Items\">TABLE1.XML</table></tables>"
        + "<fonts/></contents>";

    /**
     * Registration number 2 looks up PEAR, which is what an input of "2" prints in the table
     * field.
     */
    public static final String TABLE =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><table idNumber=\"1\" name=\"Items\">"
        + "<row><registrationNumber>1</registrationNumber><value>APPLE</value></row>"
        + "<row><registrationNumber>2</registrationNumber><value>PEAR</value></row></table>";

    /** A label: a name, a barcode filled with zeros, a table look-up and a quantity. */
    public static final String FORMAT =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><format idNumber=\"1\" name=\"Label\" encoding=\"US-ASCII\" version=\"1.5\">"
        + "<textFieldEntry idNumber=\"1\"><inputText length=\"6\" characterCheck=\"alphaSymbolic\" lengthCheck=\"inputRequired\" name=\"Name\"/></textFieldEntry>"
        + "<textFieldEntry idNumber=\"2\"><fixedText>--------</fixedText></textFieldEntry>"
        + "<barcodeFieldEntry idNumber=\"2\" length=\"8\" barcodeType=\"CODE39\" checkDigitBehavior=\"noAction\">"
        + "<inputBarcode startPosition=\"1\" length=\"8\" characterCheck=\"numeric\" filling=\"alignRightWithZero\" name=\"Code\"/></barcodeFieldEntry>"
        + "<tableFieldEntry idNumber=\"3\" tableIdNumber=\"1\"><inputTable name=\"Item\"/></tableFieldEntry>"
        + "<quantityFieldEntry idNumber=\"4\"><inputQuantity length=\"3\" name=\"Qty\">1</inputQuantity></quantityFieldEntry>"
        + "<command type=\"print\">A</command><command type=\"print\">H0100</command>"
        + "<textFieldValue idNumber=\"1\"/><command type=\"print\">B</command><textFieldValue idNumber=\"2\"/>"
        + "<command type=\"print\">L</command><textFieldValue idNumber=\"3\"/>"
        + "<command type=\"footer\">Q</command><textFieldValue idNumber=\"4\" quantity=\"true\"/><command type=\"footer\">Z</command>"
        + "</format>";

    /** Numbered labels: the number counts up from the input on each copy of the quantity. */
    public static final String SEQUENCE_FORMAT =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><format idNumber=\"1\" name=\"Numbers\" encoding=\"US-ASCII\" version=\"1.5\">"
        + "<sequenceFieldEntry idNumber=\"1\" minValue=\"1\" maxValue=\"999\" numberOfCopies=\"1\" direction=\"addition\" additionalValue=\"1\">"
        + "<inputSequence length=\"3\" name=\"Start\">1</inputSequence></sequenceFieldEntry>"
        + "<quantityFieldEntry idNumber=\"2\"><inputQuantity length=\"3\" name=\"Qty\">1</inputQuantity></quantityFieldEntry>"
        + "<command type=\"print\">A</command><textFieldValue idNumber=\"1\" length=\"3\" filling=\"alignRightWithZero\"><sequenceFieldValue idNumber=\"1\" startPosition=\"1\" length=\"3\"/></textFieldValue>"
        + "<command type=\"footer\">Q</command><textFieldValue idNumber=\"2\" quantity=\"true\"/><command type=\"footer\">Z</command>"
        + "</format>";

    /**
     * The archive is always named layout.zip, so a second write into the same directory overwrites
     * it. Each value is written as UTF-8 to match the XML declarations, and finally closes the
     * stream even when a write fails.
     */
    public static File write(File directory, Map<String, String> entries) throws IOException {
        File archive = new File(directory, "layout.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
        try {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
        return archive;
    }

    public static File write(File directory, String format) throws IOException {
        // Map.of rejects duplicate names and nulls, and its iteration order is unspecified, so the
        // order of entries in the archive may vary.
        return write(directory, Map.of("INDEX.XML", INDEX, "FORMAT1.XML", format, "TABLE1.XML", TABLE));
    }
}
