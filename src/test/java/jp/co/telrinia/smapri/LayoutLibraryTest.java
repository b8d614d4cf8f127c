/*
 * Tests the layout library from archives built by LayoutArchives: extraction and index reading,
 * duplicate format numbers, print commands built from inputs, input checks, IBM00858 encoding, and
 * preset and search-barcode files. Each test works in its own TemporaryFolder. loadFormat goes
 * from archive to FormatArchive.extract to format 1, and print renders the resulting commands as
 * text so expectations can be written as strings.
 */
package jp.co.telrinia.smapri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LayoutLibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * newFolder("extracted") throws if called twice in one test, so each test loads at most one
     * archive this way.
     */
    private Format loadFormat(String formatXml) throws Exception {
        File archive = LayoutArchives.write(folder.getRoot(), formatXml);
        Index index = FormatArchive.extract(archive, folder.newFolder("extracted"));
        return index.getFormatByIdNumber(1);
    }

    /**
     * ISO-8859-1 maps each byte to one char. ESC is shown as '^' and each command ends with '|',
     * so one label reads like "^A...^Z|", and three commands mean three labels.
     */
    private static String print(Format format) throws Exception {
        List<byte[]> commands = new FormatCommandBuilder(format).getPrintCommand(Calendar.getInstance());
        StringBuilder text = new StringBuilder();
        for (byte[] command : commands) {
            text.append(new String(command, StandardCharsets.ISO_8859_1).replace('\u001b', '^')).append('|');
        }
        return text.toString();
    }

    @Test
    public void archiveExtractsAndItsIndexListsFormatsAndTables() throws Exception {
        File archive = LayoutArchives.write(folder.getRoot(), LayoutArchives.FORMAT);
        Index index = FormatArchive.extract(archive, folder.newFolder("extracted"));
        assertEquals("Shop", index.getProjectName());
        assertEquals(1, index.getFormats().size());
        assertEquals("Label", index.getFormats().first().getName());
        assertEquals(1, index.getTables().size());
    }

    @Test
    public void twoFormatsWithOneNumberAreReportedAsSuch() throws Exception {
        // A second format entry reuses number 1. Extraction still succeeds; the error appears when
        // format 1 is looked up.
        String index = LayoutArchives.INDEX.replace("</formats>",
            "<format idNumber=\"1\" name=\"Copy\" searchName=\"copy\">FORMAT1.XML</format></formats>");
        File archive = LayoutArchives.write(folder.getRoot(),
            Map.of("INDEX.XML", index, "FORMAT1.XML", LayoutArchives.FORMAT, "TABLE1.XML", LayoutArchives.TABLE));
        Index extracted = FormatArchive.extract(archive, folder.newFolder("extracted"));
        try {
            extracted.getFormatByIdNumber(1);
            fail();
        } catch (InvalidXMLDocumentException e) {
            assertEquals("Two formats have the same number.", e.getMessage());
        }
    }

    @Test
    public void formatBuildsThePrintCommandFromInputValues() throws Exception {
        Format format = loadFormat(LayoutArchives.FORMAT);
        // The inputs are name ABC, code 123, item 2 and quantity 3. The code is right-aligned with
        // zeros to 8 digits, giving 00000123; item 2 is PEAR; and 3 follows Q, all in one command.
        format.setInputFieldEntryValues(Arrays.asList("ABC", "123", "2", "3"));
        assertEquals("^A^H0100ABC^B00000123^LPEAR^Q3^Z|", print(format));
    }

    @Test
    public void quantityWithoutADefaultPrintsOneLabel() throws Exception {
        // With the default removed and only three inputs given, the quantity falls back to 1.
        Format format = loadFormat(LayoutArchives.FORMAT.replace("name=\"Qty\">1</inputQuantity>", "name=\"Qty\"/>"));
        format.setInputFieldEntryValues(Arrays.asList("ABC", "123", "2"));
        assertTrue(print(format).endsWith("^Q1^Z|"));
    }

    @Test
    public void sequenceNumbersCountUpOverTheQuantity() throws Exception {
        Format format = loadFormat(LayoutArchives.SEQUENCE_FORMAT);
        // Start 098 and quantity 3 give three separate labels, each with Q1, numbered 098, 099 and
        // 100 and padded to three digits.
        format.setInputFieldEntryValues(Arrays.asList("098", "3"));
        assertEquals("^A098^Q1^Z|^A099^Q1^Z|^A100^Q1^Z|", print(format));
    }

    @Test
    public void valuesBreakingTheChecksRaiseTheCheckExceptions() throws Exception {
        Format format = loadFormat(LayoutArchives.FORMAT);
        // "AB1" fails the alphaSymbolic check because of the digit. "ABCDEFG" has 7 characters,
        // over the length of 6. "A_B`C" passes, since symbols are allowed.
        try {
            format.setInputFieldEntryValues(Arrays.asList("AB1"));
            fail();
        } catch (InputCheckException e) {
            assertTrue(e.getCause() instanceof CharacterCheckException);
        }
        try {
            format.setInputFieldEntryValues(Arrays.asList("ABCDEFG"));
            fail();
        } catch (InputCheckException e) {
            assertTrue(e.getCause() instanceof LengthCheckException);
        }
        format.setInputFieldEntryValues(Arrays.asList("A_B`C"));
    }

    @Test
    public void ibm00858FormatPrintsTheEuroSign() throws Exception {
        Format format = loadFormat(LayoutArchives.FORMAT.replace("US-ASCII", "IBM00858")
            .replace("characterCheck=\"alphaSymbolic\"", "characterCheck=\"dontCare\""));
        format.setInputFieldEntryValues(Arrays.asList("\u20ac", "1", "1", "1"));
        assertTrue(print(format).startsWith("^A^H0100\u00d5^B"));

        java.nio.ByteBuffer encoded = new jp.co.telrinia.charset.IBM00858Charset().newEncoder()
            .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPLACE).encode(java.nio.CharBuffer.wrap("\u20ac\u3042X"));
        assertEquals("\u20ac?X", new String(encoded.array(), 0, encoded.limit(), "IBM00858"));
    }

    @Test
    public void presetsAndSearchBarcodesLoadAndAnswerLookUps() throws Exception {
        File presetXml = folder.newFile("PRESET.XML");
        // Preset 5 lists layouts 1 and 2; preset 6 lists only layout 1. getPresets keeps file
        // order, so Apple comes first.
        Files.writeString(presetXml.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PresetTable><FileVersion>1</FileVersion>"
            + "<Records><Record><PresetNo>5</PresetNo><PresetName>Apple</PresetName><SearchName>apple</SearchName>"
            + "<CategoryLargeName>Fruit</CategoryLargeName><DefaultLayoutNo>1</DefaultLayoutNo><LayoutNo>1</LayoutNo><LayoutNo>2</LayoutNo></Record>"
            + "<Record><PresetNo>6</PresetNo><PresetName>Pear</PresetName><LayoutNo>1</LayoutNo></Record></Records></PresetTable>");
        PresetFile presets = new PresetFile(presetXml);
        presets.load();
        assertEquals(2, presets.getPresets().size());
        assertEquals("Apple", presets.getPresets().get(0).getPresetName());
        assertEquals("Pear", presets.getPresetNameByIdNumberForPreset(6));
        assertEquals(Arrays.asList(1, 2), presets.getLayoutByIdNumberForPreset(5));

        File barcodeXml = folder.newFile("BARCODE.XML");
        Files.writeString(barcodeXml.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><presetBarcode>"
            + "<row><presetNumber>5</presetNumber><layout>1</layout><barcodeField>JAN</barcodeField><barcodeValue>4901</barcodeValue></row>"
            + "<row><presetNumber>6</presetNumber><layout>1</layout><barcodeField>JAN</barcodeField><barcodeValue>49</barcodeValue></row></presetBarcode>");
        PresetSupportSearchBarcode barcodes = new PresetSupportSearchBarcode(barcodeXml);
        barcodes.load();
        // Searching "490" must match preset 5's stored "4901" but not preset 6's "49".
        assertEquals(Arrays.asList(5), barcodes.getSearchBarcodeIdNumberForPreset("490"));
        assertEquals("JAN", barcodes.getDefinitionSearchBarcodeNameByIdNumberForPreset(6));
    }
}
