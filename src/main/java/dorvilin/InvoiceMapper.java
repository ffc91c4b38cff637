/*
 * Builds a Mustang Invoice from a flat map of string fields, with numbered keys such as ItemName0
 * or SenderIBAN1 for repeated entries. createInvoice first decides the InvoiceType from flag and
 * type fields. It then runs the apply and add steps in a fixed order, each reading its own keys
 * and writing onto the same Invoice. The type and the InvoiceTaxNote value go to the steps whose
 * tax handling depends on them. Numbers and dates go through getNumber and getDate, which wrap
 * parse failures in a RuntimeException naming the field. Rates and percentages are read as
 * fractions and scaled by 100, and an empty tax rate falls back to 19 percent.
 */
package dorvilin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mustangproject.Allowance;
import org.mustangproject.BankDetails;
import org.mustangproject.Charge;
import org.mustangproject.Contact;
import org.mustangproject.DirectDebit;
import org.mustangproject.FileAttachment;
import org.mustangproject.Invoice;
import org.mustangproject.Item;
import org.mustangproject.LegalOrganisation;
import org.mustangproject.Product;
import org.mustangproject.ReferencedDocument;
import org.mustangproject.SchemedID;
import org.mustangproject.TradeParty;
import org.mustangproject.ZUGFeRD.model.DocumentCodeTypeConstants;

/**
 * Mappt die ausgelesenen Werte auf eine Rechnung, bestehend aus der Hauptklasse {@link Invoice} und den sich darin befindenden Objekten.
 */
public abstract class InvoiceMapper {

  /**
   * Tax rate in percent, used wherever an item, charge or discount tax rate field is empty; the
   * invoice type may still replace it, see addItems, addCharges and applyDiscount.
   */
  private static final double DEFAULT_TAX_RATE = 19.0;

  /**
   * The steps run in this order on one Invoice. The invoice type is resolved once up front because
   * the item, charge and discount steps choose their tax category from it. The tax note is read
   * once because it serves both as header note and as the exemption reason of items.
   */
  public static Invoice createInvoice(final Map map) {
    final InvoiceType invoiceType = resolveInvoiceType(map);
    final String invoiceTaxNote = (String) map.get("InvoiceTaxNote");

    final Invoice invoice = new Invoice();
    applyHeaderFields(invoice, map, invoiceType, invoiceTaxNote);
    applySenderParty(invoice, map);
    applyRecipientParty(invoice, map);
    applyDeliveryParty(invoice, map);
    addItems(invoice, map, invoiceType, invoiceTaxNote);
    addCharges(invoice, map, invoiceType);
    applyDiscount(invoice, map, invoiceType);
    applyPaymentTerms(invoice, map);
    applyPrepaidAmount(invoice, map);
    addAttachments(invoice, map);
    addNotes(invoice, map);

    return invoice;
  }

  /**
   * Flags are checked in priority order and the first match wins: with InvoiceCorrection "true"
   * and InvoiceType "IntraCommunity" the result is CORRECTION. Boolean.parseBoolean yields false
   * for null or any text other than "true" in any case, so a missing flag never selects a type.
   * CORRECTION gets no special tax treatment in later steps and is taxed like STANDARD.
   */
  static InvoiceType resolveInvoiceType(final Map map) {
    final String invoiceTypeValue = (String) map.get("InvoiceType");
    if(Boolean.parseBoolean((String) map.get("InvoiceCorrection"))) {
      return InvoiceType.CORRECTION;
    }
    if(Boolean.parseBoolean((String) map.get("InvoiceReverseCharge"))) {
      return InvoiceType.REVERSE_CHARGE;
    }
    if("IntraCommunity".equals(invoiceTypeValue)) {
      return InvoiceType.INTRA_COMMUNITY;
    }
    if(Boolean.parseBoolean((String) map.get("InvoiceKleinunternehmer"))) {
      return InvoiceType.KLEINUNTERNEHMER;
    }
    if("TaxExempt".equals(invoiceTypeValue)) {
      return InvoiceType.TAX_EXEMPT;
    }
    if("FreeExport".equals(invoiceTypeValue)) {
      return InvoiceType.FREE_EXPORT;
    }
    return InvoiceType.STANDARD;
  }

  static void applyHeaderFields(final Invoice invoice, final Map map, final InvoiceType invoiceType, final String invoiceTaxNote) {
    invoice.setNumber((String) map.get("InvoiceNumber"));
    invoice.setIssueDate(getDate(map, "InvoiceDate"));

    // A non-empty second delivery date turns InvoiceDeliveryDate into the start of a period;
    // without it InvoiceDeliveryDate is used alone as the delivery date.
    if(!FieldUtils.isEmpty((String) map.get("InvoiceDeliveryDate2"))) {
      invoice.setDetailedDeliveryPeriod(getDate(map, "InvoiceDeliveryDate"), getDate(map, "InvoiceDeliveryDate2"));
    }
    else {
      invoice.setDeliveryDate(getDate(map, "InvoiceDeliveryDate"));
    }

    if(!FieldUtils.isEmpty(invoiceTaxNote)) {
      invoice.addTaxNote(invoiceTaxNote);
    }

    // Correction invoices get the corrected-invoice document code and a reference to the invoice
    // they correct, built from OriginalInvoiceNumber and OriginalInvoiceDate; a date
    // FieldUtils.parseDate rejects makes getDate throw here.
    if(invoiceType == InvoiceType.CORRECTION) {
      final String originalInvoiceNumber = (String) map.get("OriginalInvoiceNumber");
      final Date originalInvoiceDate = getDate(map, "OriginalInvoiceDate");
      invoice.setDocumentCode(DocumentCodeTypeConstants.CORRECTEDINVOICE);
      final ReferencedDocument invoiceReferencedDocument = new ReferencedDocument();
      invoiceReferencedDocument.setIssuerAssignedID(originalInvoiceNumber);
      invoiceReferencedDocument.setFormattedIssueDateTime(originalInvoiceDate);
      invoice.addInvoiceReferencedDocument(invoiceReferencedDocument);
    }

    final String projectIdValue = (String) map.get("ProjectId");
    final String projectNameValue = (String) map.get("ProjectName");
    // Each project value falls back to the other, so ID and name are set together: with only
    // ProjectName "Umbau" given, both become "Umbau".
    if(!FieldUtils.isEmpty(projectIdValue) || !FieldUtils.isEmpty(projectNameValue)) {
      final String projectID;
      final String projectName;
      if(!FieldUtils.isEmpty(projectIdValue)) {
        projectID = projectIdValue;
      }
      else {
        projectID = projectNameValue;
      }
      if(!FieldUtils.isEmpty(projectNameValue)) {
        projectName = projectNameValue;
      }
      else {
        projectName = projectIdValue;
      }

      invoice.setSpecifiedProcuringProjectID(projectID);
      invoice.setSpecifiedProcuringProjectName(projectName);
    }
  }

  /**
   * Copies the seller fields onto a new TradeParty, setting each only when its value is non-empty.
   * It also writes seller-related data to the invoice itself: the creditor reference ID for direct
   * debit and the seller order reference.
   */
  static void applySenderParty(final Invoice invoice, final Map map) {
    final TradeParty sender = new TradeParty();
    final String senderName = (String) map.get("SenderName");
    if(!FieldUtils.isEmpty(senderName)) {
      sender.setName(senderName);
    }
    final String senderBusinessName = (String) map.get("SenderBusinessName");
    final String senderRegistration = (String) map.get("SenderRegistration");
    // A legal organisation is created when either the business name or the registration is
    // present; the registration becomes a SchemedID with a null scheme, and a missing one leaves
    // the ID null.
    if(!FieldUtils.isEmpty(senderBusinessName) || !FieldUtils.isEmpty(senderRegistration)) {
      SchemedID registrationId = null;
      if(!FieldUtils.isEmpty(senderRegistration)) {
        registrationId = new SchemedID(null, senderRegistration);
      }
      sender.setLegalOrganisation(new LegalOrganisation(registrationId, senderBusinessName));
    }
    final String senderStreet = (String) map.get("SenderStreet");
    if(!FieldUtils.isEmpty(senderStreet)) {
      sender.setStreet(senderStreet);
    }
    final String senderStreet2 = (String) map.get("SenderStreet2");
    if(!FieldUtils.isEmpty(senderStreet2)) {
      sender.setAdditionalAddress(senderStreet2);
    }
    final String senderAdditional = (String) map.get("SenderAdditional");
    if(!FieldUtils.isEmpty(senderAdditional)) {
      sender.setAdditionalAddressExtension(senderAdditional);
    }
    final String senderZip = (String) map.get("SenderZip");
    if(!FieldUtils.isEmpty(senderZip)) {
      sender.setZIP(senderZip);
    }
    final String senderCity = (String) map.get("SenderLocation");
    if(!FieldUtils.isEmpty(senderCity)) {
      sender.setLocation(senderCity);
    }
    final String senderCountry = (String) map.get("SenderCountry");
    // The country may be a code or a German or English name; a value toCountryCode cannot resolve
    // is dropped rather than stored.
    final String senderCountryCode = toCountryCode(senderCountry);
    if(!FieldUtils.isEmpty(senderCountryCode)) {
      sender.setCountry(senderCountryCode);
    }
    final String senderVatId = (String) map.get("SenderVatId");
    final String senderTaxId = (String) map.get("SenderTaxId");
    // VAT and tax IDs are sorted by shape: a value matching isVatId is added as VAT ID, and
    // SenderTaxId wins as tax ID. Otherwise a SenderVatId not shaped like a VAT ID is stored as
    // tax ID instead. SenderVatId "DE123456789" with no tax ID gives only a VAT ID; "12/345/67890"
    // gives only a tax ID.
    if(isVatId(senderVatId)) {
      sender.addVATID(senderVatId);
    }
    if(!FieldUtils.isEmpty(senderTaxId)) {
      sender.addTaxID(senderTaxId);
    }
    else if(!FieldUtils.isEmpty(senderVatId) && !isVatId(senderVatId)) {
      sender.addTaxID(senderVatId);
    }
    final String senderDescription = (String) map.get("SenderDescription");
    if(!FieldUtils.isEmpty(senderDescription)) {
      sender.setDescription(senderDescription);
    }

    // Up to ten bank accounts: index 0 uses the bare keys SenderIBAN and SenderBIC, and indices 1
    // to 9 append the digit, e.g. SenderIBAN2. Gaps are allowed because each index is checked on
    // its own, and an entry counts only when its IBAN is non-empty.
    for(int i = 0; i < 10; i++) {
      final String suffix = i == 0 ? "" : Integer.toString(i);
      final String iban = (String) map.get("SenderIBAN" + suffix);
      final String bic = (String) map.get("SenderBIC" + suffix);
      if(!FieldUtils.isEmpty(iban)) {
        final BankDetails bankDetails = new BankDetails();
        bankDetails.setIBAN(iban);
        if(!FieldUtils.isEmpty(bic)) {
          bankDetails.setBIC(bic);
        }
        // Without its own account name the account is labelled with SenderName, read straight from
        // the map, so it may be null or empty here.
        String accountName = (String) map.get("SenderBankAccountName" + suffix);
        if(FieldUtils.isEmpty(accountName)) {
          accountName = (String) map.get("SenderName");
        }
        bankDetails.setAccountName(accountName);
        sender.addBankDetails(bankDetails);
      }
    }

    final String iban = (String) map.get("DirectDebitIBAN");
    final String mandat = (String) map.get("DirectDebitMandate");
    final String creditorReferenceId = (String) map.get("DirectDebitCreditorReferenceID");
    // Direct debit details and the creditor reference ID are only set when all three values are
    // non-empty; a partial set is ignored without error.
    if(!FieldUtils.isEmpty(iban) && !FieldUtils.isEmpty(mandat) && !FieldUtils.isEmpty(creditorReferenceId)) {
      sender.addDebitDetails(new DirectDebit(iban, mandat));
      invoice.setCreditorReferenceID(creditorReferenceId);
    }

    final String contactName = (String) map.get("SenderContactName");
    final String contactPhone = (String) map.get("SenderContactPhone");
    final String contactEmail = (String) map.get("SenderContactEmail");
    // A contact is created if any of name, phone or email is present, with the others passed as
    // read, possibly null; the email is also registered as electronic address with scheme "EM".
    if(!FieldUtils.isEmpty(contactName) || !FieldUtils.isEmpty(contactPhone) || !FieldUtils.isEmpty(contactEmail)) {
      sender.setContact(new Contact(contactName, contactPhone, contactEmail));
    }
    if(!FieldUtils.isEmpty(contactEmail)) {
      sender.addUriUniversalCommunicationID(new SchemedID("EM", contactEmail));
    }

    final String senderId = (String) map.get("SenderId");
    if(!FieldUtils.isEmpty(senderId)) {
      sender.setID(senderId);
    }

    final String senderOrderId = (String) map.get("SenderOrderId");
    if(!FieldUtils.isEmpty(senderOrderId)) {
      final ReferencedDocument referencedDocument = new ReferencedDocument();
      referencedDocument.setIssuerAssignedID(senderOrderId);
      invoice.setSellerOrderReferencedDocument(referencedDocument);
    }

    invoice.setSender(sender);
  }

  /**
   * Mirrors applySenderParty for the buyer with fewer fields: no registration, bank or phone data,
   * and a contact carrying only the email. Leitweg ID and buyer order ID go onto the invoice, not
   * the party.
   */
  static void applyRecipientParty(final Invoice invoice, final Map map) {
    final TradeParty recipient = new TradeParty();
    final String recipientName = (String) map.get("RecipientName");
    if(!FieldUtils.isEmpty(recipientName)) {
      recipient.setName(recipientName);
    }
    final String recipientBusinessName = (String) map.get("RecipientBusinessName");
    if(!FieldUtils.isEmpty(recipientBusinessName)) {
      recipient.setLegalOrganisation(new LegalOrganisation((SchemedID) null, recipientBusinessName));
    }
    final String recipientStreet = (String) map.get("RecipientStreet");
    if(!FieldUtils.isEmpty(recipientStreet)) {
      recipient.setStreet(recipientStreet);
    }
    final String recipientStreet2 = (String) map.get("RecipientStreet2");
    if(!FieldUtils.isEmpty(recipientStreet2)) {
      recipient.setAdditionalAddress(recipientStreet2);
    }
    final String recipientAdditional = (String) map.get("RecipientAdditional");
    if(!FieldUtils.isEmpty(recipientAdditional)) {
      recipient.setAdditionalAddressExtension(recipientAdditional);
    }
    final String recipientZip = (String) map.get("RecipientZip");
    if(!FieldUtils.isEmpty(recipientZip)) {
      recipient.setZIP(recipientZip);
    }
    final String recipientCity = (String) map.get("RecipientLocation");
    if(!FieldUtils.isEmpty(recipientCity)) {
      recipient.setLocation(recipientCity);
    }
    final String recipientCountry = (String) map.get("RecipientCountry");
    final String recipientCountryCode = toCountryCode(recipientCountry);
    if(!FieldUtils.isEmpty(recipientCountryCode)) {
      recipient.setCountry(recipientCountryCode);
    }
    final String recipientVatId = (String) map.get("RecipientVatId");
    final String recipientTaxId = (String) map.get("RecipientTaxId");
    // Same VAT versus tax ID rule as for the sender: RecipientTaxId takes precedence as tax ID,
    // and a RecipientVatId not shaped like a VAT ID falls back to being the tax ID.
    if(isVatId(recipientVatId)) {
      recipient.addVATID(recipientVatId);
    }
    if(!FieldUtils.isEmpty(recipientTaxId)) {
      recipient.addTaxID(recipientTaxId);
    }
    else if(!FieldUtils.isEmpty(recipientVatId) && !isVatId(recipientVatId)) {
      recipient.addTaxID(recipientVatId);
    }
    final String recipientId = (String) map.get("RecipientId");
    if(!FieldUtils.isEmpty(recipientId)) {
      recipient.setID(recipientId);
    }
    final String recipientContactEmail = (String) map.get("RecipientContactEmail");
    if(!FieldUtils.isEmpty(recipientContactEmail)) {
      recipient.setContact(new Contact(null, null, recipientContactEmail));
      recipient.addUriUniversalCommunicationID(new SchemedID("EM", recipientContactEmail));
    }
    invoice.setRecipient(recipient);

    final String recipientLeitwegId = (String) map.get("RecipientLeitwegId");
    if(!FieldUtils.isEmpty(recipientLeitwegId)) {
      invoice.setReferenceNumber(recipientLeitwegId);
    }

    final String recipientOrderId = (String) map.get("RecipientOrderId");
    if(!FieldUtils.isEmpty(recipientOrderId)) {
      final ReferencedDocument referencedDocument = new ReferencedDocument();
      referencedDocument.setIssuerAssignedID(recipientOrderId);
      invoice.setBuyerOrderReferencedDocument(referencedDocument);
    }
  }

  /**
   * The delivery address is set on the invoice in every case; when every delivery and recipient
   * field is empty, none of its setters are called.
   */
  static void applyDeliveryParty(final Invoice invoice, final Map map) {
    final TradeParty deliveryParty = new TradeParty();
    final String deliveryName = (String) map.get("DeliveryName");
    if(!FieldUtils.isEmpty(deliveryName)) {
      deliveryParty.setName(deliveryName);
    }
    final String deliveryStreet = (String) map.get("DeliveryStreet");
    if(!FieldUtils.isEmpty(deliveryStreet)) {
      deliveryParty.setStreet(deliveryStreet);
    }
    final String deliveryStreet2 = (String) map.get("DeliveryStreet2");
    if(!FieldUtils.isEmpty(deliveryStreet2)) {
      deliveryParty.setAdditionalAddress(deliveryStreet2);
    }
    final String deliveryStreet3 = (String) map.get("DeliveryStreet3");
    if(!FieldUtils.isEmpty(deliveryStreet3)) {
      deliveryParty.setAdditionalAddressExtension(deliveryStreet3);
    }
    // ZIP, location and country each fall back separately to the recipient's value, so a delivery
    // address with only DeliveryStreet takes ZIP, city and country from the recipient.
    String deliveryZip = (String) map.get("DeliveryZip");
    if(FieldUtils.isEmpty(deliveryZip)) {
      deliveryZip = (String) map.get("RecipientZip");
    }
    if(!FieldUtils.isEmpty(deliveryZip)) {
      deliveryParty.setZIP(deliveryZip);
    }
    String deliveryCity = (String) map.get("DeliveryLocation");
    if(FieldUtils.isEmpty(deliveryCity)) {
      deliveryCity = (String) map.get("RecipientLocation");
    }
    if(!FieldUtils.isEmpty(deliveryCity)) {
      deliveryParty.setLocation(deliveryCity);
    }
    String deliveryCountry = (String) map.get("DeliveryCountry");
    String deliveryCountryCode = toCountryCode(deliveryCountry);
    // The fallback depends on the resolved code, not the raw value, so an unrecognised
    // DeliveryCountry such as a misspelt name also falls back to RecipientCountry.
    if(FieldUtils.isEmpty(deliveryCountryCode)) {
      deliveryCountry = (String) map.get("RecipientCountry");
      deliveryCountryCode = toCountryCode(deliveryCountry);
    }
    if(!FieldUtils.isEmpty(deliveryCountryCode)) {
      deliveryParty.setCountry(deliveryCountryCode);
    }
    invoice.setDeliveryAddress(deliveryParty);
  }

  /**
   * Scans item indices 0 to 99 independently, so items may be numbered with gaps and are added in
   * index order. Unlike the bank keys, the first item carries the digit 0, as in ItemName0.
   */
  static void addItems(final Invoice invoice, final Map map, final InvoiceType invoiceType, final String invoiceTaxNote) {
    for(int i = 0; i < 100; i++) {
      final String nameFieldName = "ItemName" + i;
      final String descriptionFieldName = "ItemDescription" + i;
      final String quantityFieldName = "ItemQuantity" + i;
      final String unitFieldName = "ItemUnit" + i;
      final String priceFieldName = "ItemBasePrice" + i;
      final String priceQuantityFieldName = "ItemBasePriceQuantity" + i;
      final String taxRateFieldName = "ItemTaxRate" + i;
      final String itemDiscountFieldName = "ItemDiscount" + i;
      final String itemDiscountReasonFieldName = "ItemDiscountReason" + i;
      final String itemChargeFieldName = "ItemCharge" + i;
      final String itemChargeReasonFieldName = "ItemChargeReason" + i;
      final String sellerOrderReferenceFieldName = "ItemSellerReference" + i;

      // Presence of the name, unit and base price keys is checked, not their content, so a key
      // with an empty value still passes and is then parsed.
      if(!map.containsKey(nameFieldName) ||
          !map.containsKey(unitFieldName) ||
          !map.containsKey(priceFieldName)) {
        //incomplete item, skip this index
        continue;
      }
      final String itemName = (String) map.get(nameFieldName);
      final String itemDescription = (String) map.get(descriptionFieldName);
      final double itemQuantity;
      // Quantity defaults to 1 only when the key is missing; a present but unparsable value throws
      // from getNumber.
      if(map.containsKey(quantityFieldName)) {
        itemQuantity = getNumber(map, quantityFieldName);
      }
      else {
        itemQuantity = 1.0d;
      }
      // extractCode turns a unit text like "Stück (H87)" into "H87" and yields an empty code for
      // anything it cannot read.
      final String itemUnit = extractCode((String) map.get(unitFieldName));
      final double itemBasePrice = getNumber(map, priceFieldName);
      final Double itemBasePriceQuantity = getOptionalNumber(map, priceQuantityFieldName);
      double itemTaxRate = DEFAULT_TAX_RATE;
      // Tax rates are given as fractions and shifted two decimal places: a parsed 0.07 becomes 7.0
      // percent. BigDecimal.valueOf keeps the decimal form, so the shift gives 7.0 exactly.
      if(!FieldUtils.isEmpty((String) map.get(taxRateFieldName))) {
        itemTaxRate = BigDecimal.valueOf(getNumber(map, taxRateFieldName)).movePointRight(2).doubleValue();
      }

      final Product p = new Product(itemName, itemDescription, itemUnit, BigDecimal.valueOf(itemTaxRate));
      // The invoice type sets each product's tax: exempt and small-business invoices get 0 percent
      // with category E, and free export gets 0 percent with category G and an exemption code.
      // Intra-community and reverse charge use the product's own setters plus an exemption code,
      // while STANDARD and CORRECTION keep the computed rate. Exemption reasons come from
      // InvoiceTaxNote, which may be null.
      switch(invoiceType) {
        case KLEINUNTERNEHMER:
        case TAX_EXEMPT:
          p.setVATPercent(BigDecimal.ZERO);
          p.setTaxCategoryCode("E");
          p.setTaxExemptionReason(invoiceTaxNote);
          break;
        case FREE_EXPORT:
          p.setVATPercent(BigDecimal.ZERO);
          p.setTaxCategoryCode("G");
          p.setTaxExemptionReason(invoiceTaxNote);
          p.setTaxExemptionReasonCode("VATEX-EU-G");
          break;
        case INTRA_COMMUNITY:
          p.setIntraCommunitySupply();
          p.setTaxExemptionReasonCode("VATEX-EU-IC");
          break;
        case REVERSE_CHARGE:
          p.setReverseCharge();
          p.setTaxExemptionReasonCode("VATEX-EU-AE");
          break;
        default:
          break;
      }

      final Item item = new Item(p, new BigDecimal(itemBasePrice), new BigDecimal(itemQuantity));
      if(itemBasePriceQuantity != null) {
        item.setBasisQuantity(new BigDecimal(itemBasePriceQuantity));
      }

      // Item discount and charge percentages are fractions too and multiplied by 100, e.g. 0.05
      // gives 5; an empty field adds no allowance or charge, while the reason may stay null.
      final Double itemDiscountPercent = getOptionalNumber(map, itemDiscountFieldName);
      final String itemDiscountReason = (String) map.get(itemDiscountReasonFieldName);
      if(itemDiscountPercent != null) {
        final Allowance itemAllowance = new Allowance();
        itemAllowance.setPercent(new BigDecimal(itemDiscountPercent * 100.0));
        itemAllowance.setReason(itemDiscountReason);
        item.addAllowance(itemAllowance);
      }

      final Double itemCharge = getOptionalNumber(map, itemChargeFieldName);
      final String itemChargeReason = (String) map.get(itemChargeReasonFieldName);
      if(itemCharge != null) {
        final Charge charge = new Charge();
        charge.setPercent(new BigDecimal(itemCharge * 100.0));
        charge.setReason(itemChargeReason);
        item.addCharge(charge);
      }

      final String itemSellerOrderReference = (String) map.get(sellerOrderReferenceFieldName);
      if(!FieldUtils.isEmpty(itemSellerOrderReference)) {
        final ReferencedDocument itemReferencedDocument = new ReferencedDocument(itemSellerOrderReference);
        item.setSellerOrderReferencedDocument(itemReferencedDocument);
      }

      // RecipientAccountingReference has no index, so the same value is set on every item.
      final String recipientAccountingReference = (String) map.get("RecipientAccountingReference");
      if(!FieldUtils.isEmpty(recipientAccountingReference)) {
        item.setAccountingReference(recipientAccountingReference);
      }

      invoice.addItem(item);
    }
  }

  /**
   * Reads up to ten invoice-level charges, indices 0 to 9, each needing both the reason and
   * percent keys; the percent is a fraction times 100, e.g. 0.1 gives 10.
   */
  static void addCharges(final Invoice invoice, final Map map, final InvoiceType invoiceType) {
    for(int i = 0; i < 10; i++) {
      final String chargeReasonFieldName = "ChargeReason" + i;
      final String chargePercentFieldName = "ChargePercent" + i;
      final String chargeTaxRateFieldName = "ChargeTaxRate" + i;
      if(!map.containsKey(chargeReasonFieldName) || !map.containsKey(chargePercentFieldName)) {
        continue;
      }
      final String chargeReason = (String) map.get(chargeReasonFieldName);
      final double chargePercentValue = getNumber(map, chargePercentFieldName) * 100.0;
      double chargeTaxRateValue = DEFAULT_TAX_RATE;
      if(!FieldUtils.isEmpty((String) map.get(chargeTaxRateFieldName))) {
        chargeTaxRateValue = BigDecimal.valueOf(getNumber(map, chargeTaxRateFieldName)).movePointRight(2).doubleValue();
      }

      final Charge charge = new Charge();
      charge.setPercent(new BigDecimal(chargePercentValue));
      charge.setReason(chargeReason);

      // Outside STANDARD and CORRECTION only a tax category code is set and the computed rate goes
      // unused; only the default branch carries the rate, 19 unless ChargeTaxRate gives another
      // fraction.
      switch(invoiceType) {
        case FREE_EXPORT:
          charge.setTaxCategoryCode("G");
          break;
        case KLEINUNTERNEHMER:
        case TAX_EXEMPT:
          charge.setTaxCategoryCode("E");
          break;
        case INTRA_COMMUNITY:
          charge.setTaxCategoryCode("K");
          break;
        case REVERSE_CHARGE:
          charge.setTaxCategoryCode("AE");
          break;
        default:
          charge.setTaxRateApplicablePercent(BigDecimal.valueOf(chargeTaxRateValue));
          break;
      }
      invoice.addCharge(charge);
    }
  }

  /**
   * Adds at most one invoice-level allowance, and only if DiscountPercent or DiscountActualAmount
   * is present. With both keys present the percentage is used and the amount ignored; a percentage
   * is a fraction times 100, while an amount is taken as it is.
   */
  static void applyDiscount(final Invoice invoice, final Map map, final InvoiceType invoiceType) {
    final String discountPercentFieldName = "DiscountPercent";
    final String discountActualAmountFieldName = "DiscountActualAmount";
    if(!map.containsKey(discountPercentFieldName) && !map.containsKey(discountActualAmountFieldName)) {
      return;
    }

    final Allowance allowance = new Allowance();
    if(map.containsKey(discountPercentFieldName)) {
      final double discountPercentage = getNumber(map, discountPercentFieldName) * 100.0;
      allowance.setPercent(new BigDecimal(discountPercentage));
    }
    else if(map.containsKey(discountActualAmountFieldName)) {
      final double discountActualAmount = getNumber(map, discountActualAmountFieldName);
      allowance.setTotalAmount(new BigDecimal(discountActualAmount));
    }
    final String discountReason = (String) map.get("DiscountReason");
    // Only a missing reason is skipped; an empty string is still set as the reason.
    if(discountReason != null) {
      allowance.setReason(discountReason);
    }
    double discountTaxRate = DEFAULT_TAX_RATE;
    final String discountTaxRateFieldName = "DiscountTaxRate";
    if(!FieldUtils.isEmpty((String) map.get(discountTaxRateFieldName))) {
      discountTaxRate = BigDecimal.valueOf(getNumber(map, discountTaxRateFieldName)).movePointRight(2).doubleValue();
    }
    // Same tax category rules as in addCharges, with the rate only in the default branch.
    switch(invoiceType) {
      case FREE_EXPORT:
        allowance.setTaxCategoryCode("G");
        break;
      case KLEINUNTERNEHMER:
      case TAX_EXEMPT:
        allowance.setTaxCategoryCode("E");
        break;
      case INTRA_COMMUNITY:
        allowance.setTaxCategoryCode("K");
        break;
      case REVERSE_CHARGE:
        allowance.setTaxCategoryCode("AE");
        break;
      default:
        allowance.setTaxRateApplicablePercent(BigDecimal.valueOf(discountTaxRate));
    }

    invoice.addAllowance(allowance);
  }

  /**
   * When numbered payment terms exist, a due date is appended as one more term with the German
   * text "Bitte bis zum ... überweisen." and no discount, and the whole list becomes the extended
   * terms. Without any terms the due date is set directly.
   */
  static void applyPaymentTerms(final Invoice invoice, final Map map) {
    final List<PaymentTerm> paymentTerms = parsePaymentTerms(map);
    if(!paymentTerms.isEmpty()) {
      if(!FieldUtils.isEmpty((String) map.get("InvoiceDueDate"))) {
        final LocalDate dt = parseDate(map, "InvoiceDueDate");
        final String description = "Bitte bis zum " + dt.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.GERMANY)) + " überweisen.";
        final Date dueDate = FieldUtils.toDate(dt);
        paymentTerms.add(new PaymentTerm(description, dueDate, null));
      }
      invoice.setExtendedPaymentTerms(paymentTerms.toArray(new PaymentTerm[0]));
    }
    else if(!FieldUtils.isEmpty((String) map.get("InvoiceDueDate"))) {
      invoice.setDueDate(getDate(map, "InvoiceDueDate"));
    }
  }

  /**
   * Collects up to ten terms from keys like InvoicePaymentTerms0.Description and
   * InvoicePaymentTerms0.DueDate, skipping a term that lacks either key; the optional
   * DiscountPercent is a fraction times 100. The result is a mutable ArrayList because
   * applyPaymentTerms appends to it.
   */
  static List<PaymentTerm> parsePaymentTerms(final Map map) {
    final List<PaymentTerm> paymentTermsList = new ArrayList<>();
    for(int i = 0; i < 10; i++) {
      final String descriptionFieldName = "InvoicePaymentTerms" + i + ".Description";
      final String dueDateFieldName = "InvoicePaymentTerms" + i + ".DueDate";
      final String discountPercentFieldName = "InvoicePaymentTerms" + i + ".DiscountPercent";
      if(!map.containsKey(descriptionFieldName) || !map.containsKey(dueDateFieldName)) {
        continue;
      }

      PaymentDiscount discount = null;
      if(map.containsKey(discountPercentFieldName)) {
        final double discountPercent = getNumber(map, discountPercentFieldName) * 100.0;
        discount = new PaymentDiscount(new BigDecimal(discountPercent));
      }
      final String description = (String) map.get(descriptionFieldName);
      final Date dueDate = getDate(map, dueDateFieldName);
      paymentTermsList.add(new PaymentTerm(description, dueDate, discount));
    }
    return paymentTermsList;
  }

  /**
   * The prepaid amount is taken as given, without scaling; a present but unparsable value throws.
   */
  static void applyPrepaidAmount(final Invoice invoice, final Map map) {
    final String prepaidAmountFieldName = "PrepaidAmount";
    if(map.containsKey(prepaidAmountFieldName)) {
      final double prepaidAmount = getNumber(map, prepaidAmountFieldName);
      invoice.setTotalPrepaidAmount(new BigDecimal(prepaidAmount));
    }
  }

  /**
   * Embeds up to 100 files named by keys such as ReferencedDocument0.File, each read fully into
   * memory. The filename defaults to the last path element, and Files.probeContentType may give
   * null when it cannot tell the type. A file that cannot be read is reported on standard output
   * and skipped, so the invoice is still built without it.
   */
  private static void addAttachments(final Invoice invoice, final Map map) {
    for(int i = 0; i < 100; i++) {
      final String filePath = (String) map.get("ReferencedDocument" + i + ".File");
      if(FieldUtils.isEmpty(filePath)) {
        continue;
      }

      final Path attachmentPath = Path.of(filePath);
      String filename = (String) map.get("ReferencedDocument" + i + ".Filename");
      if(FieldUtils.isEmpty(filename)) {
        filename = attachmentPath.getFileName().toString();
      }

      final String attachmentDesc = (String) map.get("ReferencedDocument" + i + ".Description");

      try {
        final String mimetype = Files.probeContentType(attachmentPath);
        final byte[] data = Files.readAllBytes(attachmentPath);
        final FileAttachment attachment = new FileAttachment(filename, mimetype, data);
        if(!FieldUtils.isEmpty(attachmentDesc)) {
          attachment.setDescription(attachmentDesc);
        }
        invoice.embedFileInXML(attachment);
        System.out.println("Embedding file " + filePath);
      }
      catch(IOException e) {
        System.out.println("Error reading file: " + filePath);
        e.printStackTrace();
      }
    }
  }

  private static void addNotes(final Invoice invoice, final Map map) {
    // Adds up to ten notes, InvoiceNote0 to InvoiceNote9, in index order, skipping empty ones.
    for(int i = 0; i < 10; i++) {
      final String noteFieldName = "InvoiceNote" + i;
      final String note = (String) map.get(noteFieldName);
      if(FieldUtils.isEmpty(note)) {
        continue;
      }
      invoice.addNote(note);
    }
  }

  /**
   * Any failure from FieldUtils.parseDate, errors included, is rethrown as a RuntimeException
   * naming the raw value and the field, which stops createInvoice.
   */
  static LocalDate parseDate(final Map map, final String fieldName) {
    final String s = (String) map.get(fieldName);
    try {
      return FieldUtils.parseDate(s);
    }
    catch(Throwable e) {
      throw new RuntimeException("Error parsing date " + s + " in field " + fieldName, e);
    }
  }

  /**
   * Converts the parsed LocalDate via FieldUtils.toDate into the java.util.Date form the invoice
   * setters take.
   */
  static Date getDate(final Map map, final String fieldName) {
    final LocalDate ld = parseDate(map, fieldName);
    return FieldUtils.toDate(ld);
  }

  /**
   * Accepts a code or a country name. A trimmed two-character value is upper-cased and returned
   * without checking that it is a real code, e.g. " de " gives "DE". Longer values are compared
   * case-insensitively with the German and English name of every ISO country, so "Deutschland" or
   * "germany" both give "DE"; no match or null input gives null.
   */
  static String toCountryCode(final String value) {
    if(value == null) {
      return null;
    }
    String trimmedValue = value.trim();

    if(trimmedValue.length() == 2) {
      return trimmedValue.toUpperCase();
    }

    for(final String countryCode : Locale.getISOCountries()) {
      final Locale locale = new Locale.Builder().setRegion(countryCode).build();
      final String countryNameGerman = locale.getDisplayCountry(Locale.GERMAN);
      final String countryNameEnglish = locale.getDisplayCountry(Locale.ENGLISH);
      if(trimmedValue.equalsIgnoreCase(countryNameGerman) || trimmedValue.equalsIgnoreCase(countryNameEnglish)) {
        return countryCode;
      }
    }
    return null;
  }

  /**
   * Pr&uuml;ft, ob der &uuml;bergebene String wie eine EU-Umsatzsteuer Identifikationsnummer (USt-IdNr. / VAT id) aufgebaut ist:
   * zwei Gro&szlig;buchstaben, gefolgt von 2 bis 12 alphanumerischen Zeichen.<br>
   * <br>
   * Deutsche Steuernummern werden damit nicht erkannt.<br>
   *
   * @param value der zu pr&uuml;fende String
   * @return {@code true}, wenn der String wie eine VAT-id aufgebaut ist, sonst {@code false}
   */
  static boolean isVatId(final String value) {
    if(value == null) {
      return false;
    }
    // matches() requires the whole string to fit, so spaces or lower-case letters fail:
    // "DE123456789" matches, while "de123456789" and "DE 123456789" do not.
    final String regex = "\\p{Upper}\\p{Upper}\\p{Alnum}{2,12}";
    return value.matches(regex);
  }

  /**
   * Delegates to FieldUtils.parseNumber and wraps any failure with the raw value and field name,
   * so callers see which input was bad.
   */
  static double getNumber(final Map map, final String fieldName) {
    final String s = (String) map.get(fieldName);
    try {
      return FieldUtils.parseNumber(s);
    }
    catch(Throwable e) {
      throw new RuntimeException("Error parsing number " + s + " in field " + fieldName, e);
    }
  }

  /**
   * Returns null for an empty field so callers can tell absence from zero; a non-empty value that
   * does not parse still throws.
   */
  static Double getOptionalNumber(final Map map, final String fieldName) {
    if(FieldUtils.isEmpty((String) map.get(fieldName))) {
      return null;
    }
    else {
      return getNumber(map, fieldName);
    }
  }

  /**
   * Takes the text between the first '(' and the next ')' after it, or the whole string when there
   * is no such pair, and keeps it only if it is 2 or 3 characters long. "Stück (H87)" gives "H87",
   * "kg" gives "kg", and both "Stunde" and null give "".
   */
  static String extractCode(final String s) {
    if(s == null) {
      return "";
    }
    String result = s;

    final int indexOpen = s.indexOf('(');
    final int indexClose = s.indexOf(')', indexOpen + 1);
    if(indexOpen >= 0 && indexClose >= 0) {
      result = s.substring(indexOpen + 1, indexClose);
    }

    if(result.length() < 2 || result.length() > 3) {
      //keine gültige Einheit
      result = "";
    }
    return result;
  }
}
