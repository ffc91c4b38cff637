/*
 * Reads key=value lines of a text file into a raw Map of strings, the shape InvoiceMapper reads. A
 * leading UTF-8, UTF-16 or UTF-32 byte order mark is dropped before decoding with the given
 * charset.
 */
package dorvilin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

public abstract class PropertyFileReader {

  @SneakyThrows
  public static Map readProperties(final String fileName, final String charsetName) {
    final BOMInputStream stream = BOMInputStream.builder()
        .setFile(fileName)
        .setByteOrderMarks(ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE,
            ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE)
        .setInclude(false)
        .get();

    try(stream; final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charsetName))) {
      final Map map = new HashMap<>();
      String line;
      // Reading stops at end of file or at a line holding just "."; blank lines are skipped, and a
      // line without '=' aborts the read.
      while((line = reader.readLine()) != null && !line.equals(".")) {
        if(line.isBlank()) {
          continue;
        }
        final int delimiterIndex = line.indexOf('=');
        if(delimiterIndex < 0) {
          throw new Exception("Invalid file format, missing delimiter '=': '" + line + "', " + Arrays.toString(line.getBytes(StandardCharsets.UTF_8)));
        }
        // Splits at the first '=', so values may contain '='. An escaped \n becomes a space and \\
        // becomes one backslash, e.g. a\nb gives "a b".
        map.put(line.substring(0, delimiterIndex), line.substring(delimiterIndex + 1)
            .replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\n", "$1 ")
            .replace("\\\\", "\\"));
      }
      return map;
    }
  }
}
