/*
 * Checks the property reader on UTF-8 files that each begin with a byte order mark, which the read
 * helper puts before every text.
 */
package dorvilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyFileReaderTest {

  @TempDir
  Path dir;

  private Map read(final String text) throws Exception {
    final Path file = dir.resolve("invoice.properties");
    Files.write(file, ("\uFEFF" + text).getBytes(StandardCharsets.UTF_8));
    return PropertyFileReader.readProperties(file.toString(), "UTF-8");
  }

  @Test
  void readsValuesByKeyUpToTheEndLine() throws Exception {
    // Blank lines are skipped, only the first '=' separates key from value, and a line holding
    // just a dot ends reading.
    final Map map = read("InvoiceNumber=R1\n\nSenderName=Müller=Sohn\n.\nInvoiceNote0=never read\n");
    assertEquals(Map.of("InvoiceNumber", "R1", "SenderName", "Müller=Sohn"), map);
  }

  @Test
  void unescapesValuesKeepsTheLastDuplicateAndRejectsLinesWithoutDelimiter() throws Exception {
    // An escaped n in a value becomes a space, a doubled backslash becomes one backslash, and a
    // line without '=' throws.
    final Map map = read("Note=Zeile 1\\nZeile 2\nPath=C:\\\\neu\nNote2=a\nNote2=b\n");
    assertEquals("Zeile 1 Zeile 2", map.get("Note"));
    assertEquals("C:\\neu", map.get("Path"));
    assertEquals("b", map.get("Note2"));
    assertThrows(Exception.class, () -> read("InvoiceNumber R1\n"));
  }
}
