/*
 * Checks how a data file becomes an invoice model: each case writes property lines to a temporary
 * file, reads them with the property reader and hands the map to the invoice mapper. The map
 * helper always adds the same three header lines, so a test lists only the fields it is about. The
 * mapper's static helpers for invoice type, VAT ID, country and unit code are also called
 * directly.
 */
package dorvilin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mustangproject.BankDetails;
import org.mustangproject.Charge;
import org.mustangproject.Contact;
import org.mustangproject.FileAttachment;
import org.mustangproject.Invoice;
import org.mustangproject.Item;
import org.mustangproject.LegalOrganisation;
import org.mustangproject.Product;
import org.mustangproject.ReferencedDocument;
import org.mustangproject.TradeParty;
import org.mustangproject.ZUGFeRD.IZUGFeRDPaymentTerms;

class InvoiceMapperTest {

  /**
   * One complete item at index 0, with name, a unit holding its code in parentheses, and a base
   * price; the tests reuse it wherever an item is needed.
   */
  private static final String[] ITEM = {"ItemName0=Beratung", "ItemUnit0=Stunde (HUR)", "ItemBasePrice0=100.00"};

  /**
   * JUnit gives each test a fresh directory, and map writes the same file name in it, so each call
   * overwrites the previous data file.
   */
  @TempDir
  Path dir;

  /** Writes the lines after a header's required ones as a data file, reads and maps it. */
  private Invoice map(final String... lines) throws Exception {
    // A test that sets one of these keys again adds a second line with the same key; the reader
    // keeps the last duplicate, which is how the bad date in the last test replaces this one.
    final List<String> data = new ArrayList<>(List.of("InvoiceNumber=R1", "InvoiceDate=15.01.2025", "InvoiceDeliveryDate=10.01.2025"));
    data.addAll(List.of(lines));
    final Path file = Files.write(dir.resolve("invoice.properties"), data);
    return InvoiceMapper.createInvoice(PropertyFileReader.readProperties(file.toString(), "UTF-8"));
  }

  /**
   * Returns a new array of the first lines followed by the extra ones and leaves the arguments
   * unchanged, so ITEM and a test's shared lines can be reused across cases.
   */
  private static String[] with(final String[] first, final String... more) {
    final List<String> lines = new ArrayList<>(List.of(first));
    lines.addAll(List.of(more));
    return lines.toArray(new String[0]);
  }

  /**
   * Builds the expected Date the same way FieldUtils.toDate does, at start of day in the default
   * zone, so the comparison holds whatever the zone.
   */
  private static Date day(final int year, final int month, final int day) {
    return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
  }

  private static Item item(final Invoice invoice, final int index) {
    return (Item) invoice.getZFItems()[index];
  }

  /**
   * Compares as doubles within a tolerance, so a difference in BigDecimal scale, such as 7.00
   * against 7, does not fail a check.
   */
  private static void assertNumber(final double expected, final BigDecimal actual) {
    assertEquals(expected, actual.doubleValue(), 1e-9);
  }

  @Test
  void mapsHeader() throws Exception {
    // The tax note is expected as the first note with a subject code, and a project name given
    // without an id serves as both id and name.
    final Invoice invoice = map("InvoiceTaxNote=Steuerfrei", "ProjectName=Neubau");
    assertEquals("R1", invoice.getNumber());
    assertEquals(day(2025, 1, 15), invoice.getIssueDate());
    assertEquals(day(2025, 1, 10), invoice.getDeliveryDate());
    assertEquals("Steuerfrei", invoice.getNotesWithSubjectCode().get(0).getContent());
    assertEquals("Neubau", invoice.getSpecifiedProcuringProjectID());
    assertEquals("Neubau", invoice.getSpecifiedProcuringProjectName());

    // A second delivery date turns the single date into a period from the first date to the second
    // and leaves the delivery date null; a project id given without a name also stands as the
    // name.
    final Invoice period = map("InvoiceDeliveryDate2=20.01.2025", "ProjectId=P7");
    assertNull(period.getDeliveryDate());
    assertEquals(day(2025, 1, 10), period.getDetailedDeliveryPeriodFrom());
    assertEquals(day(2025, 1, 20), period.getDetailedDeliveryPeriodTo());
    assertEquals("P7", period.getSpecifiedProcuringProjectName());
  }

  @Test
  void mapsCorrectionAndTheTaxCategoryOfEachType() throws Exception {
    // Rates and percents in the data are fractions: 0.07 is expected back as 7 percent and 0.02 as
    // 2.
    final String[] lines = with(ITEM, "ItemTaxRate0=0.07", "ChargeReason0=Versand", "ChargePercent0=0.02",
        "ChargeTaxRate0=0.07", "DiscountPercent=0.05", "DiscountTaxRate=0.07", "InvoiceTaxNote=Grund");
    // A correction gets document code 384 and a reference to the original invoice by number and
    // date, and it keeps the normal rate on the item, the charge and the discount.
    final Invoice correction = map(with(lines, "InvoiceCorrection=true", "OriginalInvoiceNumber=R0", "OriginalInvoiceDate=02.01.2025"));
    assertEquals("384", correction.getDocumentCode());
    final ReferencedDocument original = correction.getInvoiceReferencedDocuments().get(0);
    assertEquals("R0", original.getIssuerAssignedID());
    assertEquals(day(2025, 1, 2), original.getFormattedIssueDateTime());
    assertNumber(7, item(correction, 0).getProduct().getVATPercent());
    assertNumber(7, ((Charge) correction.getZFCharges()[0]).getTaxPercent());
    assertNumber(7, ((Charge) correction.getZFAllowances()[0]).getTaxPercent());

    // Each row holds the line to add, the tax category expected on the item, the charge and the
    // discount, and the exemption reason code, which is null where none is expected; in every row
    // the VAT percent drops to 0 even though the data gives 0.07.
    final String[][] cases = {
        {"InvoiceKleinunternehmer=true", "E", null},
        {"InvoiceType=TaxExempt", "E", null},
        {"InvoiceType=FreeExport", "G", "VATEX-EU-G"},
        {"InvoiceType=IntraCommunity", "K", "VATEX-EU-IC"},
        {"InvoiceReverseCharge=true", "AE", "VATEX-EU-AE"}};
    for(final String[] c : cases) {
      final Invoice invoice = map(with(lines, c[0]));
      final Product product = item(invoice, 0).getProduct();
      assertEquals(c[1], product.getTaxCategoryCode(), c[0]);
      assertNumber(0, product.getVATPercent());
      assertEquals(c[2], product.getTaxExemptionReasonCode(), c[0]);
      assertEquals(c[1], ((Charge) invoice.getZFCharges()[0]).getCategoryCode(), c[0]);
      assertEquals(c[1], ((Charge) invoice.getZFAllowances()[0]).getCategoryCode(), c[0]);
    }
  }

  @Test
  void mapsSeller() throws Exception {
    // The country is given as a name and is expected back as a two-letter code; the bank account
    // with suffix 1 has its own BIC and account name.
    final Invoice invoice = map("SenderName=Muster GmbH", "SenderBusinessName=Muster", "SenderRegistration=HRB 1",
        "SenderStreet=Hauptstr. 1", "SenderCountry=Deutschland",
        "SenderVatId=DE123456789", "SenderIBAN=DE02120300000000202051", "SenderIBAN1=DE89370400440532013000",
        "SenderBIC1=COBADEFFXXX", "SenderBankAccountName1=Konto 2", "DirectDebitIBAN=DE75512108001245126199",
        "DirectDebitMandate=M-1", "DirectDebitCreditorReferenceID=DE98ZZZ09999999999",
        "SenderContactName=Erika", "SenderContactEmail=erika@muster.example", "SenderOrderId=A-9");
    final TradeParty seller = invoice.getSender();
    assertEquals("Muster GmbH", seller.getName());
    final LegalOrganisation organisation = (LegalOrganisation) seller.getLegalOrganisation();
    assertEquals("Muster", organisation.getTradingBusinessName());
    assertEquals("HRB 1", organisation.getSchemedID().getID());
    assertEquals("Hauptstr. 1", seller.getStreet());
    assertEquals("DE", seller.getCountry());
    assertEquals("DE123456789", seller.getVATID());
    final List<BankDetails> accounts = seller.getBankDetails();
    // The IBAN without a suffix and the one with suffix 1 give two accounts; the first has no
    // account name of its own, so it takes the seller's name.
    assertEquals(2, accounts.size());
    assertEquals("DE02120300000000202051", accounts.get(0).getIBAN());
    assertEquals("Muster GmbH", accounts.get(0).getAccountName());
    assertEquals("COBADEFFXXX", accounts.get(1).getBIC());
    assertEquals("Konto 2", accounts.get(1).getAccountName());
    assertEquals("M-1", seller.getDebitDetails().get(0).getMandate());
    assertEquals("DE98ZZZ09999999999", invoice.getCreditorReferenceID());
    final Contact contact = (Contact) seller.getContact();
    assertEquals("Erika", contact.getName());
    assertEquals("erika@muster.example", contact.getEMail());
    // The contact email is also expected as the seller's electronic address.
    assertEquals("erika@muster.example", seller.getUriUniversalCommunicationID());
    assertEquals("A-9", invoice.getSellerOrderReferencedDocumentID());
  }

  @Test
  void mapsBuyer() throws Exception {
    // Two items are given so that the buyer's accounting reference can be checked on each of them.
    final Invoice invoice = map(with(ITEM, "ItemName1=Handbuch", "ItemUnit1=H87", "ItemBasePrice1=20",
        "RecipientName=Stadt", "RecipientBusinessName=Stadtverwaltung", "RecipientStreet=Markt 1",
        "RecipientCountry=Germany",
        "RecipientVatId=12/345/67890", "RecipientContactEmail=post@stadt.example",
        "RecipientLeitwegId=04011000-1234-56", "RecipientOrderId=B-3", "RecipientAccountingReference=KST 4711"));
    final TradeParty buyer = invoice.getRecipient();
    assertEquals("Stadt", buyer.getName());
    assertEquals("Stadtverwaltung", ((LegalOrganisation) buyer.getLegalOrganisation()).getTradingBusinessName());
    assertEquals("Markt 1", buyer.getStreet());
    assertEquals("DE", buyer.getCountry());
    // A value in the VAT ID field that is not shaped like a VAT ID is expected as the tax ID, and
    // the VAT ID stays null.
    assertNull(buyer.getVATID());
    assertEquals("12/345/67890", buyer.getTaxID());
    assertEquals("post@stadt.example", ((Contact) buyer.getContact()).getEMail());
    assertEquals("04011000-1234-56", invoice.getReferenceNumber());
    assertEquals("B-3", invoice.getBuyerOrderReferencedDocumentID());
    assertEquals("KST 4711", item(invoice, 0).getAccountingReference());
    assertEquals("KST 4711", item(invoice, 1).getAccountingReference());
  }

  @Test
  void mapsDeliveryPartyWithTheBuyersAddressAsFallback() throws Exception {
    // The delivery party has no ZIP and an unknown country, so the buyer's ZIP and country are
    // expected in their place, while its own location takes precedence over the buyer's.
    final TradeParty delivery = map("DeliveryName=Lager", "DeliveryStreet=Hafenweg 2", "DeliveryLocation=Altona",
        "DeliveryCountry=Atlantis", "RecipientZip=20095", "RecipientLocation=Hamburg", "RecipientCountry=DE")
        .getDeliveryAddress();
    assertEquals("Lager", delivery.getName());
    assertEquals("Hafenweg 2", delivery.getStreet());
    assertEquals("20095", delivery.getZIP());
    assertEquals("Altona", delivery.getLocation());
    assertEquals("DE", delivery.getCountry());
  }

  @Test
  void mapsItemsAndSkipsIncompleteOnes() throws Exception {
    // Item 5 has a name and a unit but no base price, so only item 0 should be mapped; item 0 also
    // carries a discount and a charge given as fractions.
    final Invoice invoice = map(with(ITEM, "ItemDescription0=vor Ort", "ItemQuantity0=2", "ItemBasePriceQuantity0=10",
        "ItemTaxRate0=0.07", "ItemDiscount0=0.1", "ItemDiscountReason0=Rabatt", "ItemCharge0=0.05",
        "ItemChargeReason0=Zuschlag", "ItemSellerReference0=AB-1", "ItemName5=ohne Preis", "ItemUnit5=HUR"));
    assertEquals(1, invoice.getZFItems().length);
    final Item item = item(invoice, 0);
    assertEquals("Beratung", item.getProduct().getName());
    assertEquals("vor Ort", item.getProduct().getDescription());
    assertEquals("HUR", item.getProduct().getUnit());
    assertNumber(2, item.getQuantity());
    assertNumber(100, item.getPrice());
    assertNumber(10, item.getBasisQuantity());
    assertNumber(7, item.getProduct().getVATPercent());
    final Charge discount = (Charge) item.getItemAllowances()[0];
    assertNumber(10, discount.getPercent());
    assertEquals("Rabatt", discount.getReason());
    final Charge charge = (Charge) item.getItemCharges()[0];
    assertNumber(5, charge.getPercent());
    assertEquals("Zuschlag", charge.getReason());
    assertEquals("AB-1", item.getSellerOrderReferencedDocument().getIssuerAssignedID());
  }

  @Test
  void mapsDocumentChargesAndDiscount() throws Exception {
    // Charge indexes need not start at 0, since the charge at index 3 becomes the first charge;
    // the discount here is a fixed amount rather than a percent.
    final Invoice invoice = map(with(ITEM, "ChargeReason3=Versand", "ChargePercent3=0.02", "ChargeTaxRate3=0.07",
        "DiscountActualAmount=15.50", "DiscountReason=Treue", "DiscountTaxRate=0.07"));
    final Charge charge = (Charge) invoice.getZFCharges()[0];
    assertEquals("Versand", charge.getReason());
    assertNumber(2, charge.getPercent());
    assertNumber(7, charge.getTaxPercent());
    final Charge discount = (Charge) invoice.getZFAllowances()[0];
    assertNumber(15.5, discount.getTotalAmount());
    assertEquals("Treue", discount.getReason());
    assertNumber(7, discount.getTaxPercent());
  }

  @Test
  void mapsPaymentTermsDueDateAndPrepaidAmount() throws Exception {
    // Two indexed terms plus a due date give three terms: the due date becomes a third term with a
    // generated text, and the invoice's own due date stays null; only the first term has a
    // discount.
    final Invoice invoice = map("InvoicePaymentTerms0.Description=2 % Skonto bis 25.01.2025",
        "InvoicePaymentTerms0.DueDate=25.01.2025", "InvoicePaymentTerms0.DiscountPercent=0.02",
        "InvoicePaymentTerms1.Description=netto", "InvoicePaymentTerms1.DueDate=01.02.2025",
        "InvoiceDueDate=14.02.2025", "PrepaidAmount=50.00");
    final IZUGFeRDPaymentTerms[] terms = invoice.getExtendedPaymentTerms();
    assertEquals(3, terms.length);
    assertEquals("2 % Skonto bis 25.01.2025", terms[0].getDescription());
    assertEquals(day(2025, 1, 25), terms[0].getDueDate());
    assertNumber(2, terms[0].getDiscountTerms().getCalculationPercentage());
    assertNull(terms[1].getDiscountTerms());
    assertEquals("Bitte bis zum 14.02.2025 überweisen.", terms[2].getDescription());
    assertEquals(day(2025, 2, 14), terms[2].getDueDate());
    assertNull(invoice.getDueDate());
    assertNumber(50, invoice.getTotalPrepaidAmount());

    // Without indexed terms, the due date stays on the invoice and no payment terms are created.
    final Invoice plain = map("InvoiceDueDate=14.02.2025");
    assertEquals(0, plain.getExtendedPaymentTerms().length);
    assertEquals(day(2025, 2, 14), plain.getDueDate());
  }

  @Test
  void embedsAttachments() throws Exception {
    final Path file = Files.writeString(dir.resolve("lieferschein.txt"), "geliefert");
    // File contents are embedded; the file name defaults to the last element of the path unless a
    // Filename entry is given, and the indexes may skip numbers.
    final Invoice invoice = map("ReferencedDocument0.File=" + file, "ReferencedDocument0.Description=Lieferschein",
        "ReferencedDocument4.File=" + file, "ReferencedDocument4.Filename=Anlage.txt");
    final FileAttachment[] attachments = invoice.getAdditionalReferencedDocuments();
    assertEquals(2, attachments.length);
    assertEquals("lieferschein.txt", attachments[0].getFilename());
    assertEquals("Lieferschein", attachments[0].getDescription());
    assertArrayEquals("geliefert".getBytes(), attachments[0].getData());
    assertEquals("Anlage.txt", attachments[1].getFilename());
  }

  @Test
  void addsNotesInIndexOrder() throws Exception {
    // Notes come out in index order, whatever their order in the file, and a note with an empty
    // value is left out.
    assertArrayEquals(new String[] {"erste", "dritte"}, map("InvoiceNote2=dritte", "InvoiceNote1=", "InvoiceNote0=erste").getNotes());
  }

  @Test
  void resolvesInvoiceTypeInTheOrderOfItsChecks() {
    // The checks run in a fixed order: correction before reverse charge, reverse charge before
    // InvoiceType, and InvoiceType IntraCommunity before InvoiceKleinunternehmer. Flags match true
    // in any letter case; yes and an unknown type both fall back to STANDARD.
    assertEquals(InvoiceType.CORRECTION, InvoiceMapper.resolveInvoiceType(Map.of("InvoiceCorrection", "true", "InvoiceReverseCharge", "true")));
    assertEquals(InvoiceType.REVERSE_CHARGE, InvoiceMapper.resolveInvoiceType(Map.of("InvoiceReverseCharge", "TRUE", "InvoiceType", "IntraCommunity")));
    assertEquals(InvoiceType.INTRA_COMMUNITY, InvoiceMapper.resolveInvoiceType(Map.of("InvoiceKleinunternehmer", "True", "InvoiceType", "IntraCommunity")));
    assertEquals(InvoiceType.STANDARD, InvoiceMapper.resolveInvoiceType(Map.of("InvoiceCorrection", "yes", "InvoiceType", "Other")));
  }

  @Test
  void splitsVatIdFromTaxId() throws Exception {
    // The same ID in lower case is not accepted as a VAT ID, so the check depends on letter case.
    assertTrue(InvoiceMapper.isVatId("DE123456789"));
    assertFalse(InvoiceMapper.isVatId("de123456789"));

    final TradeParty both = map("SenderVatId=DE123456789", "SenderTaxId=12/345/67890").getSender();
    assertEquals("DE123456789", both.getVATID());
    assertEquals("12/345/67890", both.getTaxID());
    // A value shaped like a tax number in the VAT ID field is dropped, and the separate tax ID is
    // kept.
    final TradeParty dropped = map("SenderVatId=99/999/99999", "SenderTaxId=12/345/67890").getSender();
    assertNull(dropped.getVATID());
    assertEquals("12/345/67890", dropped.getTaxID());
  }

  @Test
  void turnsCountriesIntoCodes() {
    // Input is trimmed and matched in any letter case, as a code or as a German or English name;
    // an unknown name gives null.
    assertEquals("DE", InvoiceMapper.toCountryCode(" de "));
    assertEquals("FR", InvoiceMapper.toCountryCode("Frankreich"));
    assertEquals("IT", InvoiceMapper.toCountryCode("italy"));
    assertNull(InvoiceMapper.toCountryCode("Atlantis"));
  }

  @Test
  void extractsUnitCodes() {
    // Takes the code from the parentheses; a bare code such as C62 stays as it is, while plain
    // text without parentheses and null both give an empty string.
    assertEquals("HUR", InvoiceMapper.extractCode("Stunde (HUR)"));
    assertEquals("C62", InvoiceMapper.extractCode("C62"));
    assertEquals("", InvoiceMapper.extractCode("Liter"));
    assertEquals("", InvoiceMapper.extractCode(null));
  }

  @Test
  void appliesDefaults() throws Exception {
    // A blank tax rate falls back to 19 percent and a missing quantity to 1; when a discount has
    // both a percent and an amount, the percent is used and the amount is left null.
    final Invoice invoice = map(with(ITEM, "ItemTaxRate0= ", "DiscountPercent=0.05", "DiscountActualAmount=15.50"));
    assertNumber(1, item(invoice, 0).getQuantity());
    assertNumber(19, item(invoice, 0).getProduct().getVATPercent());
    final Charge discount = (Charge) invoice.getZFAllowances()[0];
    assertNumber(5, discount.getPercent());
    assertNull(discount.getTotalAmount());
    assertNumber(19, discount.getTaxPercent());
  }

  @Test
  void reportsBadValuesByFieldAndSkipsUnreadableAttachments() throws Exception {
    // Parse errors surface as runtime exceptions whose message names the value and its field; a
    // comma as the decimal point is rejected.
    final Exception date = assertThrows(RuntimeException.class, () -> map("InvoiceDate=2025-01-15"));
    assertEquals("Error parsing date 2025-01-15 in field InvoiceDate", date.getMessage());
    final Exception number = assertThrows(RuntimeException.class, () -> map(with(ITEM, "ItemQuantity0=2,5")));
    assertEquals("Error parsing number 2,5 in field ItemQuantity0", number.getMessage());

    // A missing attachment file does not stop the mapping: the invoice is still built and has no
    // attachment array at all, not an empty one.
    final Invoice invoice = map("ReferencedDocument0.File=" + dir.resolve("fehlt.pdf"));
    assertEquals("R1", invoice.getNumber());
    assertNull(invoice.getAdditionalReferencedDocuments());
  }
}
