package dorvilin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.mustangproject.Invoice;
import org.mustangproject.ZUGFeRD.Profiles;
import org.mustangproject.ZUGFeRD.ZUGFeRD2PullProvider;

/**
 * Reads an invoice data file, maps it and writes it as XRechnung XML: data file, its charset name
 * and the XML file to write.
 */
public abstract class Example {

  public static void main(final String[] args) throws IOException {
    if(args.length < 3) {
      System.err.println("Usage: Example <data file> <charset> <XML file>");
      System.exit(1);
    }
    final Map map = PropertyFileReader.readProperties(args[0], args[1]);
    final Invoice invoice = InvoiceMapper.createInvoice(map);
    final ZUGFeRD2PullProvider provider = new ZUGFeRD2PullProvider();
    provider.setProfile(Profiles.getByName("XRechnung"));
    provider.generateXML(invoice);
    // The XML goes to a file, since the mapper prints its own lines to standard output.
    Files.write(Path.of(args[2]), provider.getXML());
  }
}
