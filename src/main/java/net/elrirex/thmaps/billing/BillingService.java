/*
 * Sends billing requests to the market as Messages over a bound Messenger and routes the replies
 * back. A request made while unbound is queued, the first queued request starts the bind, and
 * onServiceConnected sends the queue in order. Each sent request is kept under its id until a
 * response-code message names that id; purchase-state messages go straight to ResponseHandler with
 * the stored context. setContext must come before any request, since binding and purchase
 * recording both use the context.
 */
package net.elrirex.thmaps.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The app's client of the market's in-app billing service. It binds to the market, sends it the
 * requests, and hands the answers to ResponseHandler. Each request method returns false when the
 * request cannot be sent.
 */
public class BillingService implements ServiceConnection {
	private Context mContext;
	private Messenger mMarket;
	/**
	 * Ids start at 1 and grow by one per sent message; the arg1 of a response-code reply is looked
	 * up against them.
	 */
	private int mNextRequestId = 1;
	/* Requests waiting for the market to be bound */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/* Requests sent, by id, waiting for their response codes */
	private final HashMap<Integer, BillingRequest> mSentRequests = new HashMap<Integer, BillingRequest>();

	/**
	 * Set as replyTo on every sent message, so the market answers here; its handler runs on the
	 * main looper.
	 */
	private final Messenger mAnswers = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			final Bundle data = msg.getData();
			if (msg.what == Consts.MSG_RESPONSE_CODE) {
				// remove() drops the entry, so a repeated or unknown id finds null and is ignored.
				final BillingRequest request = mSentRequests.remove(msg.arg1);
				if (request != null)
					request.responseCodeReceived(Consts.ResponseCode.valueOf(data.getString(Consts.BILLING_RESPONSE_CODE)));
			} else if (msg.what == Consts.MSG_PURCHASE_STATE_CHANGED) {
				ResponseHandler.purchaseResponse(mContext,
						Consts.PurchaseState.valueOf(data.getString(Consts.BILLING_PURCHASE_STATE)),
						data.getString(Consts.BILLING_ITEM_ID), data.getLong(Consts.BILLING_PURCHASE_TIME),
						data.getString(Consts.BILLING_DEVELOPER_PAYLOAD));
			}
		}
	});

	abstract class BillingRequest {
		private final int mType;

		BillingRequest(int type) {
			mType = type;
		}

		Bundle makeRequestBundle() {
			return new Bundle();
		}

		abstract void responseCodeReceived(Consts.ResponseCode responseCode);

		/**
		 * Sends the request, binding to the market first if needed; false if it cannot be sent.
		 */
		boolean run() {
			if (mMarket != null)
				return send();
			// Only the first queued request binds; later ones join the queue while that bind is
			// pending. If the bind fails the request is not queued and run() returns false.
			if (mPendingRequests.isEmpty() && !bindToMarketService())
				return false;
			mPendingRequests.add(this);
			return true;
		}

		boolean send() {
			// The id is taken before sending, so a failed send still uses one up.
			final int id = mNextRequestId++;
			final Message msg = Message.obtain(null, mType, id, 0);
			msg.setData(makeRequestBundle());
			msg.replyTo = mAnswers;
			try {
				mMarket.send(msg);
			} catch (RemoteException e) {
				// Clearing the messenger makes the next run() bind again and queue.
				mMarket = null;
				return false;
			}
			// Registered only after send() succeeds, so a request that failed to send never gets a
			// response callback.
			mSentRequests.put(id, this);
			return true;
		}
	}

	class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super(Consts.MSG_CHECK_BILLING_SUPPORTED);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			super(Consts.MSG_REQUEST_PURCHASE);
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		Bundle makeRequestBundle() {
			final Bundle request = super.makeRequestBundle();
			request.putString(Consts.BILLING_ITEM_ID, mProductId);
			request.putString(Consts.BILLING_DEVELOPER_PAYLOAD, mDeveloperPayload);
			return request;
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super(Consts.MSG_RESTORE_TRANSACTIONS);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().run();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).run();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().run();
	}

	private boolean bindToMarketService() {
		try {
			// Binds by the market's action within its package; a SecurityException counts as a
			// failed bind.
			final Intent market = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
			return mContext.bindService(market, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			return false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mMarket = new Messenger(service);
		// Sends the queued requests in the order they were made.
		while (!mPendingRequests.isEmpty())
			mPendingRequests.removeFirst().send();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// With no messenger, later requests queue and bind again.
		mMarket = null;
	}
}
