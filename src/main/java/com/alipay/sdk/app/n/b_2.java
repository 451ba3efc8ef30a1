package com.alipay.sdk.app.n;

import android.content.Context;
import android.text.TextUtils;

import com.alipay.sdk.util.j;

import java.io.IOException;

/**
 * Sends cashier statistics, retrying a stored record before sending the new one.
 */
final class b_2 implements Runnable {

  final Context a;
  final String b;

  b_2(Context context, String record) {
    this.a = context;
    this.b = record;
  }

  @Override
  public final void run() {
    d.a.g.e.f.c_2 client = new d.a.g.e.f.c_2();
    try {
      // send a previously stored record first and drop it once it was accepted
      String storedRecord = j.b(this.a, "alipay_cashier_statistic_record", (String)null);
      if(!TextUtils.isEmpty(storedRecord)) {
        String response = client.a(this.a, storedRecord);
        // Only a non-null response removes the stored record; any failure leaves it for the next
        // run.
        if(response != null) {
          j.a(this.a, "alipay_cashier_statistic_record");
        }
      }
    } catch (Throwable e) {
      // statistics are best effort
    }
    // An IOException stores this record for a later run; any other failure drops it.
    try {
      if(!TextUtils.isEmpty(this.b)) {
        client.a(this.a, this.b);
      }
    } catch (IOException e) {
      // keep the record so it can be sent later
      j.a(this.a, "alipay_cashier_statistic_record", this.b);
      return;
    } catch (Throwable e) {
      // statistics are best effort
    }
  }
}
