package dorvilin;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Reads the text values of the invoice data: dates in the German form dd.MM.yyyy, numbers with '.'
 * as the decimal point.
 */
public abstract class FieldUtils {

  private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

  public static boolean isEmpty(final String value) {
    return value == null || value.isBlank();
  }

  public static LocalDate parseDate(final String value) {
    return LocalDate.parse(value, DATE_FORMAT);
  }

  public static Date toDate(final LocalDate date) {
    return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
  }

  public static double parseNumber(final String value) {
    return new BigDecimal(value.trim()).doubleValue();
  }
}
