package cn.lanvovo.sdk.pay;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The raw result of an Alipay payment, "resultStatus={9000};memo={...};result={...}", and its
 * resultStatus: 9000 is paid, 8000 is being confirmed, anything else is not paid.
 */
class PayResult {

  /** key={value} parts separated by ';'; a value may hold braces (the result is JSON). */
  private static final Pattern PART = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);

  private final String raw;
  private String resultStatus;

  PayResult(String raw) {
    this.raw = raw;
  }

  /**
   * An empty raw leaves resultStatus null. When several resultStatus parts match, the last one
   * wins.
   */
  void parse() {
    if (TextUtils.isEmpty(raw)) {
      return;
    }
    Matcher m = PART.matcher(raw);
    // The lookahead ends a value only before the next "key={" or at the end, so braces inside the
    // JSON result stay in the value.
    while (m.find()) {
      if ("resultStatus".equals(m.group(1))) {
        resultStatus = m.group(2);
      }
    }
  }

  String getResultStatus() {
    return resultStatus;
  }
}
