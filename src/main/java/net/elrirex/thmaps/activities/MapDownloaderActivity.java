/*
 * Lists the maps reported by the MapManager service and lets the user download, cancel, delete,
 * buy or view each one through dialogs. While the activity is resumed, a broadcast receiver turns
 * each status broadcast into a Map and posts updateMapList to the UI handler. updateMapList
 * inserts new maps in sorted order, applies state changes and moves the row's progress bar. A tap
 * stores the chosen map in uiActiveMap and picks a dialog from its state and purchase status. The
 * dialog callbacks then send command intents to MapManager, open MapActivity or start a
 * BillingService purchase, whose results reach MapPurchaseObserver. Owned product ids are loaded
 * from PurchaseDatabase on a background thread into mOwnedItems, which decides isPurchased.
 */
package net.elrirex.thmaps.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.elrirex.thmaps.Map;
import net.elrirex.thmaps.R;
import net.elrirex.thmaps.billing.BillingService;
import net.elrirex.thmaps.billing.Consts;
import net.elrirex.thmaps.billing.PurchaseDatabase;
import net.elrirex.thmaps.billing.PurchaseObserver;
import net.elrirex.thmaps.billing.ResponseHandler;
import net.elrirex.thmaps.services.MapManager;

public class MapDownloaderActivity extends ListActivity {
	/**
	 * Dialog ids used by showDialog, removeDialog and the switch in onCreateDialog, so each value
	 * must be distinct.
	 */
	static final int DIALOG_ASK_DOWNLOAD_MAP 	= 0;
	static final int DIALOG_ASK_DELETE_MAP 		= 1;
	static final int DIALOG_ASK_CANCEL_DOWNLOAD = 2;
	static final int DIALOG_CANNOT_CONNECT      = 3;
	static final int DIALOG_ASK_PURCHASE_MAP	= 4;
	
	/**
	 * Wraps the same list object as mapList, so inserting into or sorting mapList changes what the
	 * adapter reads by position.
	 */
	MapListAdapter listAdapter;
	
	/**
	 * Replaced in onCreate before any use; the observer, the receiver and the owned-items loader
	 * all post through the one created there.
	 */
	private Handler mHandler = new Handler();
	File mapDir;
	/**
	 * Kept sorted with commercial maps first and then by name, and indexed by list position in
	 * itemClickListener.
	 */
	List<Map> mapList = new ArrayList<Map>();
	/**
	 * Preference key that a successful restore sets in onRestoreTransactionsResponse and
	 * restoreDatabase reads.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	
	private MapPurchaseObserver mMapPurchaseObserver;
	private BillingService mBillingService;
    private PurchaseDatabase mPurchaseDatabase;
	/**
	 * Owned product ids, filled from PurchaseDatabase and from PURCHASED callbacks; a map whose
	 * productId appears here gets isPurchased set.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();
	/**
	 * Sent as the developer payload of requestPurchase; nothing here assigns it, so it stays null.
	 */
	private String mPayloadContents = null;
	
    /**
     * Placeholder so dialogs that read uiActiveMap before any tap still find a map;
     * itemClickListener replaces it with the tapped entry.
     */
    Map uiActiveMap = new Map("Dummy",Map.STATE_AVAILABLE,Map.TYPE_PUBLIC,"","",null,0);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHandler = new Handler();
		// The observer gets this handler so that billing callbacks are delivered through the
		// activity's handler.
		mMapPurchaseObserver = new MapPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);

        // Check if billing is supported.
        ResponseHandler.register(mMapPurchaseObserver);
        mPurchaseDatabase = new PurchaseDatabase(this);
        // On false the cannot-connect dialog is shown at once, before any tap, so it is built from
        // the placeholder map.
        if (!mBillingService.checkBillingSupported()) {
            showDialog(DIALOG_CANNOT_CONNECT);
        }		
		
	    // The adapter's own getView inflates R.layout.map_list_item, so this id does not decide
	    // how rows look.
	    listAdapter = new MapListAdapter(this,R.id.map_list_item_title,mapList);
	    setListAdapter(listAdapter);
	    getListView().setTextFilterEnabled(true);
		
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Registered on every start because onStop unregisters it; the two calls must stay paired.
	    ResponseHandler.register(mMapPurchaseObserver);
        // Reloads owned ids on every start, so purchases recorded while the activity was stopped
        // reach mOwnedItems.
        initializeOwnedItems();		
	}
	
    @Override
    protected void onStop() {
        super.onStop();
        ResponseHandler.unregister(mMapPurchaseObserver);
    }	
	
    /**
     * 
     * Register the local intentReceiver to listen for map status
     * changes, and start the Map Manager service.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction(MapManager.INTENT_ACTION_MAP_STATUS_BROADCAST);
        // Passing mHandler makes onReceive run on that handler's thread; the null permission means
        // the sender needs no permission.
        registerReceiver(intentReceiver, intentToReceiveFilter, null, mHandler);

        // Start the map manager service

        Intent serviceIntent = new Intent(this, MapManager.class);
        // This intent has no COMMAND extra; the list is filled only from the status broadcasts, so
        // mapList stays empty until they arrive.
        startService(serviceIntent);
                
    }
    
    /**
     * Unregister the local intentReceiver
     */
    @Override
    public void onPause() {
        super.onPause();
        // Must mirror the register in onResume; broadcasts sent while the activity is paused are
        // not received.
        unregisterReceiver(intentReceiver);
    }

    /**
     * If the map isn't already in our list, add it; update the progress bar for this map.
     * @param m
     * @param totalSize
     * @param totalDownloaded
     */
    public synchronized void updateMapList(Map m, int totalSize, int totalDownloaded) {
		//Create the map entry if it doesn't exist
		if(!mapList.contains(m)) {
			// A new map takes its purchase flag from the ids already loaded; maps added before the
			// loader finishes are marked later in doInitializeOwnedItems.
			for (String item : mOwnedItems) {
            	if (item.equals(m.productId)) {
            		m.isPurchased = true;
            	}
            }
			mapList.add(m);
			// Re-sorted after every insert. When types match, names decide; otherwise the
			// TYPE_COMMERCIAL map comes first, so commercial "Zeta" sorts before public "Alpha".
			Collections.sort(mapList, new Comparator<Map>() {
				public int compare(Map m1, Map m2) {
					if(m1.type==m2.type) {
						return m1.name.compareTo(m2.name);
					}
					else if (m1.type == Map.TYPE_COMMERCIAL) return -1;
					else return 1;
				}
				
			});
			onContentChanged();
		}
		
		//Update the map entry state, if needed
		Map listMap = mapList.get(mapList.indexOf(m));
		// The list entry can be a different object from m, since contains and indexOf go by
		// Map.equals; it is updated in place only when the state differs, so a progress-only
		// broadcast causes no redraw.
		if(listMap.state!=m.state) {
			listMap.update(m);
			onContentChanged();
		}

		//Update the map progress bar, if needed
		View view = listAdapter.getView(listMap);
		// The adapter knows only the rows it has bound, so a map that has not been drawn, or whose
		// row was recycled, gives null and its bar is skipped.
		if(view!=null) {
			ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.map_list_item_progress);
			// Float division keeps the fraction before the int cast: 512 of 2048 bytes gives 0.25,
			// times 100 is 25.
			if(progressBar!=null) progressBar.setProgress((int) ((float)totalDownloaded/totalSize*100.0));
		}
    }
    
    /**
     * Post a command to the map manager to download this map.
     * @param map
     */
    private void downloadMap(Map map) {
        /* Start the download process. We do this by requesting the Map Manager to download the needed map */
        
        Intent mapManagerIntent = new Intent(this, MapManager.class);
        // MapManager dispatches on the COMMAND extra and reads the map from its bundle; download,
        // cancel and delete send the same intent except for this command.
        mapManagerIntent.putExtra("COMMAND",MapManager.COMMAND_DOWNLOAD_MAP);
        mapManagerIntent.putExtra("map", map.toBundle());
        startService(mapManagerIntent);        
    }
    
    /**
     * Post a command to the map manager to cancel download of this map.
     * @param map
     */
    private void cancelDownload(Map map) {
        /* Stop the download process. We do this by requesting the Map Manager to cancel the download of the specified map */
        
        Intent mapManagerIntent = new Intent(this, MapManager.class);
        mapManagerIntent.putExtra("COMMAND",MapManager.COMMAND_CANCEL_DOWNLOAD);
        mapManagerIntent.putExtra("map", map.toBundle());
        startService(mapManagerIntent);        
    }
    
    /**
     * Post a command to the map manager to delete this map.
     * @param map
     */
    private void deleteMap(Map map) {
        /* Start the deletion process. We do this by requesting the Map Manager to delete the specified map */
        
        Intent mapManagerIntent = new Intent(this, MapManager.class);
        mapManagerIntent.putExtra("COMMAND",MapManager.COMMAND_DELETE_MAP);
        mapManagerIntent.putExtra("map", map.toBundle());
        startService(mapManagerIntent);
    }
    
    /**
     * Checkpoint the BillingService restore, so subsequent activities
     * won't have to restore after request.
     */
    private void restoreDatabase() {
        // getPreferences is private to this activity, so the flag is stored per activity, not for
        // the whole app.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        // restoreTransactions is requested on each supported callback until a RESULT_OK restore
        // response sets the flag.
        if (!initialized) {
            mBillingService.restoreTransactions();
        }
    }	
	
    private void initializeOwnedItems() {
        // The database query runs off the UI thread, and its results come back to the UI through
        // mHandler.
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }	
	
    private void doInitializeOwnedItems() {
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        // A null cursor leaves mOwnedItems and all map flags unchanged.
        if (cursor == null) { return; }

        final Set<String> ownedItems = new HashSet<String>();

        try {
            // Product ids are read from the "_id" column; if that column is missing, this throws,
            // and the finally block still closes the cursor.
            int productIdCol = cursor.getColumnIndexOrThrow("_id");
            while (cursor.moveToNext()) {
                String productId = cursor.getString(productIdCol);
                ownedItems.add(productId);                
            }
        } finally {
            cursor.close();
        }

        // We will be posting messages to our own queue, so there is
        // no need to synchronize on mOwnedItems.
        mHandler.post(new Runnable() {
            public void run() {
            	//Update the list of owned items
            	mOwnedItems.addAll(ownedItems);
            	//Update the map list; forces redraw
            	boolean changedFlag = false;
            	// Marks each listed map whose productId is owned. changedFlag is set on any match,
            	// even for a map that was already marked, and only then is a redraw triggered.
            	for(Map m: mapList) {
            		for (String item : mOwnedItems) {
                    	if (item.equals(m.productId)) {changedFlag = true; m.isPurchased = true;}
                    }            		
            	}
            	if(changedFlag) onContentChanged();
            }
        });
    }    
	
    /**
     * Reattach the item click listener whenever the list content changes.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // ListActivity's onContentChanged looks up its list view again, so the listener is set
        // after it, on the view it now holds.
        getListView().setOnItemClickListener(itemClickListener);   
    }
    
    /**
     * Select the appropriate action to take upon a click by the user: download,
     * request download cancel, or delete.
     */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The position indexes mapList directly, which works because the adapter shows that
			// same list in the same order.
			uiActiveMap = mapList.get(position);
			// The dialogs name the map, so those built for an earlier one are dropped
			removeDialog(DIALOG_ASK_DOWNLOAD_MAP);
			removeDialog(DIALOG_ASK_PURCHASE_MAP);
			removeDialog(DIALOG_ASK_CANCEL_DOWNLOAD);
			removeDialog(DIALOG_ASK_DELETE_MAP);
			// Available commercial maps ask to purchase unless already bought, other available
			// maps ask to download, downloading maps ask to cancel and downloaded maps offer zoom
			// or delete; any other state opens nothing.
			switch(uiActiveMap.state) {
			  case Map.STATE_AVAILABLE:
				  if(uiActiveMap.type==Map.TYPE_COMMERCIAL) {
					  if(uiActiveMap.isPurchased) showDialog(DIALOG_ASK_DOWNLOAD_MAP);
					  else showDialog(DIALOG_ASK_PURCHASE_MAP);  
				  }
				  else showDialog(DIALOG_ASK_DOWNLOAD_MAP);
				  break;
				  
			  case Map.STATE_DOWNLOADING:
				  showDialog(DIALOG_ASK_CANCEL_DOWNLOAD);
				  break;
				  
			  case Map.STATE_DOWNLOADED:
				  showDialog(DIALOG_ASK_DELETE_MAP);
		    		break;
			}
		  }
		};
		
        /**
         * Listen for updates from the Map Manager, and call various
         * routines to update the list appropriately.
         */
        private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                        if (intent.getAction().equals(MapManager.INTENT_ACTION_MAP_STATUS_BROADCAST)) {
                        	// The map is rebuilt here, but the list update is posted, so it runs
                        	// after onReceive returns and in order with other handler work;
                        	// missing byte counts read as 0.
                        	final Map m = new Map(intent.getBundleExtra("map"));

                        	mHandler.post(new Runnable() {
                        		public void run() {
                                	updateMapList(m,intent.getIntExtra("totalBytes",0),intent.getIntExtra("bytesDownloaded",0));                        			
                        		}
                        	});

                        	// An error extra also shows a separate alert built outside showDialog,
                        	// so it is not cached and several can be open at once.
                        	if(intent.hasExtra("error")) {
                        		mHandler.post(new Runnable() {
                        			public void run() {
			                        	AlertDialog.Builder builder = new AlertDialog.Builder(MapDownloaderActivity.this);
			                        	builder.setMessage(String.format(getResources().getString(R.string.error_x), intent.getStringExtra("error")));
			                        	builder.setCancelable(true);
										builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		                        			public void onClick(DialogInterface dialog, int which) {
		                        				dialog.dismiss();
		                            		}
		                        		});
			                        	AlertDialog alert = builder.create();
			                        	alert.show();                        				
                        			}
                        		});
                        	}
                        }
                }
        };
        
		@Override
		protected Dialog onCreateDialog(int id) {
        	// Activity caches each built dialog by id. Titles and messages take uiActiveMap at
        	// build time, while the click handlers read the field when clicked; an unknown id
        	// returns null.
        	Dialog dialog = null;
        	
        	switch(id) {
        	case DIALOG_ASK_DELETE_MAP:
        		// build AlertDialog here
        		final CharSequence[] items = {getResources().getString(R.string.zoom_to_map),getResources().getString(R.string.ask_delete_map) };
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setTitle(uiActiveMap.name);
        		builder.setCancelable(true);
        		builder.setItems(items, new DialogInterface.OnClickListener() {
        	    	public void onClick(DialogInterface dialog, int item) {
        	    	    switch(item) {
        	    	    case 0: //Zoom to Map
        	    	    	Intent viewMap = new Intent(MapDownloaderActivity.this, MapActivity.class);
        	    	    	// The cast to Serializable lets putExtra accept the box; it throws at
        	    	    	// runtime if the box's class does not implement Serializable.
        	    	    	viewMap.putExtra("boundingBox", (java.io.Serializable)uiActiveMap.boundingBox);
        	    	    	startActivity(viewMap);
        	    	    	break;
        	    	    case 1: //Delete Map
	    	        		// Deleting needs a second confirmation that cannot be cancelled by
	    	        		// touch or back; only Yes sends the delete command.
	    	        		AlertDialog.Builder builder = new AlertDialog.Builder(MapDownloaderActivity.this);
	    	        		builder.setMessage(String.format(getResources().getString(R.string.ask_sure_delete_map_x), uiActiveMap.name)).setCancelable(false)
	    	        			   .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	    	        				   public void onClick(DialogInterface dialog, int id) {
	    	        					   deleteMap(uiActiveMap);
	    	        				       dialog.dismiss();
	    	        				   }
	    	        				   }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	    	        				   public void onClick(DialogInterface dialog, int id) {
	    	        					   dialog.cancel();
	    	        				   }
	    	        				   });
	    	        		AlertDialog alert = builder.create();	
	    	        		alert.show();
	    	        		break;
        	    	    }
        	    		// Closes the list dialog after either choice; the confirmation opened for
        	    		// delete is a separate dialog and stays up.
        	    		dialog.dismiss();
        	    	}
        	    });
        		dialog = builder.create();
        		break;
        		
        	case DIALOG_ASK_DOWNLOAD_MAP :
	       		// Here index 0 downloads and 1 opens the map view, which is the reverse of the
	       		// delete dialog's order.
	       		final CharSequence[] download_items = {getResources().getString(R.string.ask_download_map),getResources().getString(R.string.zoom_to_map) };
        		builder = new AlertDialog.Builder(this);
        		builder.setTitle(uiActiveMap.name);
        		builder.setCancelable(true);
        		builder.setItems(download_items, new DialogInterface.OnClickListener() {
        	    	public void onClick(DialogInterface dialog, int item) {
        	    	    switch(item) {
        	    	    case 0: //Download Map
        	    	    	downloadMap(uiActiveMap);
        	    	    	break;
        	    	    case 1: //Try to open the map in the Activity
        	    	    	Intent viewMap = new Intent(MapDownloaderActivity.this, MapActivity.class);
        	    	    	viewMap.putExtra("boundingBox", (java.io.Serializable)uiActiveMap.boundingBox);
        	    	    	startActivity(viewMap);
        	    	    	break;
        	    	    }
        	    	    dialog.dismiss();
        	    	}
        	    });
        		dialog = builder.create();
        		break;
        		
        	case DIALOG_ASK_CANCEL_DOWNLOAD:
           		builder = new AlertDialog.Builder(this);
           		// Only Yes sends COMMAND_CANCEL_DOWNLOAD; No and back just close the dialog.
           		builder.setMessage(String.format(getResources().getString(R.string.ask_cancel_map_x_download), uiActiveMap.name));
           		builder.setCancelable(true);
        		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				cancelDownload(uiActiveMap);
        				dialog.dismiss();
            		}
        		});
        	    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                    }
        	    });
        		dialog = builder.create();
                break;
                
        	case DIALOG_CANNOT_CONNECT :
    	    	builder = new AlertDialog.Builder(this);
    	    	// itemClickListener never removes this dialog, so the message built the first
    	    	// time, from whatever uiActiveMap held then, is reused.
    	    	builder.setMessage(String.format(getResources().getString(R.string.error_connecting_to_market), uiActiveMap.name));
    	    	builder.setCancelable(true);
    	    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				dialog.dismiss();
            		}
        		});
    	    	dialog = builder.create();
                break;
                
        	case DIALOG_ASK_PURCHASE_MAP :
           		final CharSequence[] purchase_items = {getResources().getString(R.string.purchase_map),getResources().getString(R.string.zoom_to_map) };
        		builder = new AlertDialog.Builder(this);
        		builder.setTitle(uiActiveMap.name);
        		builder.setCancelable(true);
        		builder.setItems(purchase_items, new DialogInterface.OnClickListener() {
        	    	public void onClick(DialogInterface dialog, int item) {
        	    	    switch(item) {
        	    	    case 0: //Purchase Map
        	    	    	 // A false return means the request could not be sent; what happens to
        	    	    	 // the purchase itself is handled in onPurchaseStateChange.
        	    	    	 if (!mBillingService.requestPurchase(uiActiveMap.productId, mPayloadContents)) {
                                 showDialog(DIALOG_CANNOT_CONNECT);
                             }
        	    	    	break;
        	    	    case 1: //Try to open the map in the Activity
        	    	    	Intent viewMap = new Intent(MapDownloaderActivity.this, MapActivity.class);
        	    	    	viewMap.putExtra("boundingBox", (java.io.Serializable)uiActiveMap.boundingBox);
        	    	    	startActivity(viewMap);
        	    	    	break;
        	    	    }
        	    	    dialog.dismiss();
        	    	}
        	    });
        		dialog = builder.create();
        		break;       		
    		
        	}
    	    return dialog;
    	}

		
		/**
		 * Receives the billing callbacks while it is registered with ResponseHandler, from
		 * onCreate and each onStart until onStop, through the handler given to PurchaseObserver.
		 */
		private class MapPurchaseObserver extends PurchaseObserver {
			private static final String TAG = "PurchaseObserver";
		
	        public MapPurchaseObserver(Handler handler) {
	            super(MapDownloaderActivity.this, handler);
	        }
	
	        @Override
	        public void onBillingSupported(boolean supported) {
	            if (supported) {
	            	// Past transactions are restored only after billing is confirmed as supported,
	            	// and only while the flag is unset.
	            	restoreDatabase();
	            }
	        }
	
	        @Override
	        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
	                int quantity, long purchaseTime, String developerPayload) {
	            if (purchaseState == Consts.PurchaseState.PURCHASED) {
	                // Only PURCHASED is handled: the id is recorded, the first map with that
	                // productId is marked, and a download starts at once if its file is absent.
	                // Other purchase states leave mOwnedItems and isPurchased unchanged.
	                mOwnedItems.add(itemId);
	    			for(Map m: mapList) {
	            		if (itemId.equals(m.productId)) {
	            			m.isPurchased = true;
	            			//Invoke a download
	            			if(!m.fullPath.exists()) downloadMap(m);
	            			onContentChanged();
	            			return;
	            		}
	            	}
	            }
	        }
	
	        @Override
	        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
	                Consts.ResponseCode responseCode) {
	            if (responseCode == Consts.ResponseCode.RESULT_OK) {
	            } else if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
	            } else {
	            }
	        }
	
	        @Override
	        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
	                Consts.ResponseCode responseCode) {
	            // Only RESULT_OK sets DB_INITIALIZED; commit writes synchronously, so the next
	            // restoreDatabase call sees the flag.
	            if (responseCode == Consts.ResponseCode.RESULT_OK) {
	                // Update the shared preferences so that we don't perform
	                // a RestoreTransactions again.
	                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	                SharedPreferences.Editor edit = prefs.edit();
	                edit.putBoolean(DB_INITIALIZED, true);
	                edit.commit();
	            }
	        }
	    }				
}
