/*
 * Passes the result of an offerwall data request to the waiting callback: the raw response string
 * under "offerwall_data" on success, or a failure when the response is null.
 */
package com.cytedor.trade.client;

import android.os.Bundle;

import com.cytedor.trade.ICallback;

final class OfferwallDataListener implements HttpRequester.ResponseListener {
  private final ICallback callback;
  private final TradeClient client;

  OfferwallDataListener(OfferwallActions offerwall, ICallback callback, TradeClient client) {
    this.callback = callback;
    this.client = client;
  }

  @Override
  public final void onResponse(String offerwallData) {
    // Data that arrives with a null callback is dropped, but a null response still triggers a
    // failure, even with a null callback.
    if (offerwallData != null && this.callback != null) {
      Bundle bundle = new Bundle();
      bundle.putString("offerwall_data", offerwallData);
      this.client.triggerCallback(this.callback, true, bundle, null);
    } else if (offerwallData == null) {
      this.client.triggerCallback(this.callback, false, null, null);
    }
  }
}
