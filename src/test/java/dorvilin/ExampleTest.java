/*
 * Runs the command-line entry point end to end on a small data file in a temporary directory. It
 * then checks that the written XML names the profile and the invoice number and carries one line
 * total.
 */
package dorvilin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleTest {

  @TempDir
  Path dir;

  @Test
  void writesXRechnungXml() throws Exception {
    final Path data = Files.write(dir.resolve("rechnung.properties"), List.of("InvoiceNumber=RE-7",
        "InvoiceDate=15.01.2025", "InvoiceDeliveryDate=10.01.2025", "ItemName0=Beratung",
        "ItemUnit0=Stunde (HUR)", "ItemBasePrice0=95.00"));
    final Path xml = dir.resolve("rechnung.xml");
    Example.main(new String[] {data.toString(), "UTF-8", xml.toString()});
    final String text = Files.readString(xml);
    assertTrue(text.contains("xrechnung"), text);
    assertTrue(text.contains("<ram:ID>RE-7</ram:ID>"), text);
    // The data gives no quantity, so the line total of 95.00 equals the base price.
    assertTrue(text.contains("<ram:LineTotalAmount>95.00</ram:LineTotalAmount>"), text);
  }
}
