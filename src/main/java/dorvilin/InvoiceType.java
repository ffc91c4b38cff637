package dorvilin;

/**
 * The kind of invoice that {@link InvoiceMapper#resolveInvoiceType} reads from the data; it decides
 * the tax category of items, charges and the discount.
 */
public enum InvoiceType {
  STANDARD,
  CORRECTION,
  REVERSE_CHARGE,
  INTRA_COMMUNITY,
  KLEINUNTERNEHMER,
  TAX_EXEMPT,
  FREE_EXPORT
}
