package cn.lanvovo.sdk.pay;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The raw result of an Alipay payment, "resultStatus={9000};memo={...};result={...}", split into
 * its parts. resultStatus 9000 is paid, 8000 is being confirmed, anything else is not paid.
 */
class PayResult {

  /** key={value} parts separated by ';'; a value may hold braces (the result is JSON). */
  private static final Pattern PART = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);

  private final String raw;
  private String resultStatus;
  private String result;
  private String memo;

  PayResult(String raw) {
    this.raw = raw;
  }

  void parse() {
    if (TextUtils.isEmpty(raw)) {
      return;
    }
    Matcher m = PART.matcher(raw);
    while (m.find()) {
      String key = m.group(1);
      if ("resultStatus".equals(key)) {
        resultStatus = m.group(2);
      } else if ("result".equals(key)) {
        result = m.group(2);
      } else if ("memo".equals(key)) {
        memo = m.group(2);
      }
    }
  }

  String getResultStatus() {
    return resultStatus;
  }

  String getResult() {
    return result;
  }

  String getMemo() {
    return memo;
  }
}
