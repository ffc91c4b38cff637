package dorvilin;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.mustangproject.ZUGFeRD.IZUGFeRDPaymentTerms;

/**
 * One payment term of the invoice: its description, due date and, where given, its discount.
 */
@Getter
@AllArgsConstructor
public class PaymentTerm implements IZUGFeRDPaymentTerms {

  private final String description;
  private final Date dueDate;
  private final PaymentDiscount discountTerms;
}
