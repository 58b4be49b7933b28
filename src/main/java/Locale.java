/**
 * Builds SMS purchase messages by interleaving caller arguments between the fixed text spans of a
 * numbered template. If a per-message index table is present, it first reorders the arguments.
 */
public final class Locale {
  private static short[][] argumentOrder = new short[2][];
  private static String[][] templates = new String[2][];
  public static final String CURRENCY_CODE = null;
  public static final String CURRENCY_SYMBOL = null;
  public static final String DISPLAY_COUNTRY = null;
  public static final String COUNTRY = null;

  static {
    templates[0] = new String[] { "To buy this game you need to send an SMS to ", " with the text ", " ",
        ". The cost is ", " plus ordinary SMS-fee." };
    templates[1] = new String[] { "Your phone does not support sending SMS from within Java applications. Instead, send an SMS to ",
        " with the text ", " ", ". The price is ", "." };
  }

  public static final String get(final int msg, String[] args) {
    final short[] order = argumentOrder[msg];
    if (order != null) {
      final String[] tmp = new String[order.length];
      for (int i = 0; i < tmp.length; i++) {
        // Output slot i takes args[order[i]], so the table can reorder or repeat arguments to fit
        // the template's wording.
        tmp[i] = args[order[i]];
      }
      args = tmp;
    }

    final String[] spans = templates[msg];
    final StringBuffer sb = new StringBuffer();
    // Span i comes before argument i. Spans past the argument count, such as the closing fee text,
    // are appended by the next loop.
    for (int i = 0; i < args.length; i++) {
      sb.append(spans[i]).append(args[i]);
    }

    for (int i = args.length; i < spans.length; i++) {
      sb.append(spans[i]);
    }
    return sb.toString();
  }


}
