package dorvilin;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.mustangproject.ZUGFeRD.IZUGFeRDPaymentDiscountTerms;

/**
 * The discount of a payment term, in percent. The data has no base date or period for it.
 */
@AllArgsConstructor
public class PaymentDiscount implements IZUGFeRDPaymentDiscountTerms {

  @Getter
  private final BigDecimal calculationPercentage;

  @Override
  public Date getBaseDate() {
    return null;
  }

  @Override
  public int getBasePeriodMeasure() {
    return 0;
  }

  @Override
  public String getBasePeriodUnitCode() {
    return null;
  }
}
