/*
 * Binds each Map to a list row that shows its name, a status line chosen from its state, type and
 * purchase flag, and a progress bar visible only while downloading. Each bound row is remembered
 * by map, so MapDownloaderActivity can find a map's live row and update its progress bar without
 * rebinding the list.
 */
package net.elrirex.thmaps.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import net.elrirex.thmaps.Map;
import net.elrirex.thmaps.R;

class MapListAdapter extends ArrayAdapter<Map> {
    private List<Map> items;
    /**
     * Maps each bound Map to the row view now showing it; lookups depend on Map's equals and
     * hashCode.
     */
    private HashMap<Map,View> views = new HashMap<Map,View>();
    private Context context;
    
    public MapListAdapter(Context context, int textViewResourceId, List<Map> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled rows are reused as they are; only a null convertView inflates a fresh
            // layout.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.map_list_item, null);
            }
            Map m = items.get(position);
            if (m != null) {
                    TextView title = (TextView) v.findViewById(R.id.map_list_item_title);
                    TextView state = (TextView) v.findViewById(R.id.map_list_item_state);
                    
                    if (title != null) title.setText(m.name);
                    
                    if(state != null) {
	            		switch(m.state) {
	            		case Map.STATE_AVAILABLE:
	            			if(m.type==Map.TYPE_COMMERCIAL) {
	            				// The price is stored in cents and passed as dollars: 499 becomes
	            				// 4.99 for the format string.
	            				if(!m.isPurchased) state.setText(String.format(context.getResources().getString(R.string.map_available_for_purchase_for_x),(m.usdPurchasePriceCents/100.0)));
	            				else state.setText(context.getResources().getString(R.string.map_purchased));
	            			}
	            			else state.setText(context.getResources().getString(R.string.map_available_free));
	            			((ProgressBar) v.findViewById(R.id.map_list_item_progress)).setVisibility(View.INVISIBLE);
	            			break;
	            		case Map.STATE_DOWNLOADING:
	            			state.setText(context.getResources().getString(R.string.map_downloading));
	            			((ProgressBar) v.findViewById(R.id.map_list_item_progress)).setVisibility(View.VISIBLE);
	            			break;
	            		case Map.STATE_DOWNLOADED:
	            			state.setText(context.getResources().getString(R.string.map_downloaded));
	            			((ProgressBar) v.findViewById(R.id.map_list_item_progress)).setVisibility(View.INVISIBLE);
	            			break;
	            		default:
	            			state.setText("Bad state: "+m.state);
	            		}
                    }
                    
                    // A recycled row no longer shows the map it was made for.
                    views.values().remove(v);
                    // Together with the removal above, each row view stays mapped to at most one
                    // map, the one it shows now.
                    views.put(m, v);
            }
            return v;
    }
    
    /**
     * Returns null if the map was never bound or if its row now shows another map.
     */
    public View getView(Map m) {
    	return views.get(m);
    }
}
