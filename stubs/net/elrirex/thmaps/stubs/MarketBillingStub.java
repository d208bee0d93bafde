/*
 * Stand-in for the market's in-app billing service, which is not rebuilt here. It answers unpaid:
 * billing is supported, a purchase request is answered without reporting a purchase, and a restore
 * reports nothing owned. Only a test's own call to markPaid makes it report that product
 * PURCHASED. The host binds it for the market's action (see the tests' Host).
 */
package net.elrirex.thmaps.stubs;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.Set;

import net.elrirex.thmaps.billing.Consts;

public class MarketBillingStub extends Handler {
	private final Set<String> mPaid = new HashSet<String>();

	public MarketBillingStub() {
		super(Looper.getMainLooper());
	}

	public IBinder getBinder() {
		return new Messenger(this).getBinder();
	}

	public void markPaid(String productId) {
		mPaid.add(productId);
	}

	@Override
	public void handleMessage(Message request) {
		final Messenger app = request.replyTo;
		final Bundle answer = new Bundle();
		answer.putString(Consts.BILLING_RESPONSE_CODE, Consts.ResponseCode.RESULT_OK.name());
		send(app, Consts.MSG_RESPONSE_CODE, request.arg1, answer);
		final String item = request.getData().getString(Consts.BILLING_ITEM_ID);
		if (request.what == Consts.MSG_REQUEST_PURCHASE && mPaid.contains(item))
			reportPurchased(app, item, request.getData().getString(Consts.BILLING_DEVELOPER_PAYLOAD));
		if (request.what == Consts.MSG_RESTORE_TRANSACTIONS)
			for (String paid : mPaid)
				reportPurchased(app, paid, null);
	}

	private void reportPurchased(Messenger app, String item, String payload) {
		final Bundle state = new Bundle();
		state.putString(Consts.BILLING_PURCHASE_STATE, Consts.PurchaseState.PURCHASED.name());
		state.putString(Consts.BILLING_ITEM_ID, item);
		state.putLong(Consts.BILLING_PURCHASE_TIME, System.currentTimeMillis());
		state.putString(Consts.BILLING_DEVELOPER_PAYLOAD, payload);
		send(app, Consts.MSG_PURCHASE_STATE_CHANGED, 0, state);
	}

	private static void send(Messenger app, int what, int requestId, Bundle data) {
		final Message msg = Message.obtain(null, what, requestId, 0);
		msg.setData(data);
		try {
			app.send(msg);
		} catch (RemoteException e) {
			// The app is gone: nobody to answer
		}
	}
}
