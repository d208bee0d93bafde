package net.elrirex.thmaps.billing;

/**
 * The states, answers and message keys of the market's in-app billing service.
 */
public class Consts {
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}

	/** The market's package, and the action its billing service is bound by. */
	public static final String MARKET_PACKAGE = "com.android.vending";
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	/* Requests sent to the market, as Message.what; arg1 is the request id and replyTo gets the answers */
	public static final int MSG_CHECK_BILLING_SUPPORTED = 1;
	public static final int MSG_REQUEST_PURCHASE = 2;
	public static final int MSG_RESTORE_TRANSACTIONS = 3;

	/* Answers from the market: a request's response code (arg1 is its id), and a purchase's state */
	public static final int MSG_RESPONSE_CODE = 10;
	public static final int MSG_PURCHASE_STATE_CHANGED = 11;

	/* Keys of the messages' data */
	public static final String BILLING_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_ITEM_ID = "ITEM_ID";
	public static final String BILLING_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_PURCHASE_STATE = "PURCHASE_STATE";
	public static final String BILLING_PURCHASE_TIME = "PURCHASE_TIME";
}
