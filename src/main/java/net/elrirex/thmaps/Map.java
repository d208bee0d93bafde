package net.elrirex.thmaps;

import android.os.Bundle;

import java.io.File;

import org.osmdroid.util.BoundingBoxE6;

/**
 * A downloadable map layer. Equality and the hash code use only downloadBaseUrl, fileName, type and
 * layer, so name, state and purchase data do not affect them.
 */
public class Map {

	/* Map states */
	// Downloaded
	public static final int STATE_DOWNLOADED = 1;
	// Available for download
	public static final int STATE_AVAILABLE = 2;
	// Currently downloading
	public static final int STATE_DOWNLOADING = 3;

	public static final int TYPE_PUBLIC = 1;
	public static final int TYPE_COMMERCIAL = 2;

	public String name, downloadBaseUrl, fileName;
	public int state, type, layer;
	public File fullPath = null;
	public String productId = null;                     // valid only for commercial maps
	public boolean isPurchased = false;                 // valid only for commercial maps
	/**
	 * Price in US cents, e.g. 199 is 1.99 dollars.
	 */
	public int usdPurchasePriceCents = 0;               // valid only for commercial maps
	public BoundingBoxE6 boundingBox = new BoundingBoxE6(0,0,0,0);  // valid only for commercial maps

	/**
	 * Restores a map saved by toBundle. fullPath must be present because new File(null) throws
	 * NullPointerException. A missing int key reads as 0.
	 */
	public Map(Bundle saveData) {
		this( saveData.getString("name"),
				saveData.getInt("state"),
				saveData.getInt("type"),
				saveData.getString("downloadBaseUrl"),
				saveData.getString("fileName"),
				new File(saveData.getString("fullPath")),
				saveData.getInt("layer"),
				saveData.getString("productId"),
				saveData.getBoolean("isPurchased"),
				(BoundingBoxE6)saveData.getSerializable("boundingBox"),
				saveData.getInt("usdPurchasePriceCents") );
	}

	/**
	 * Upward compatible constructor
	 *
	 * @param name
	 * @param state
	 * @param type
	 * @param downloadBaseUrl
	 * @param fileName
	 * @param fullPath
	 * @param layer
	 */
	public Map(String name, int state, int type, String downloadBaseUrl, String fileName, File fullPath, int layer) {
		this.name = name;
		this.state = state;
		this.type = type;
		this.downloadBaseUrl = downloadBaseUrl;
		this.fileName = fileName;
		this.fullPath = fullPath;
		this.layer = layer;
	}

	/**
	 * isPurchased is unboxed, so null throws NullPointerException. A null box replaces the zero
	 * default.
	 */
	public Map(String name, int state, int type, String downloadBaseUrl, String fileName, File fullPath, int layer, String productId, Boolean isPurchased, BoundingBoxE6 box, int priceCents) {
		this.name = name;
		this.state = state;
		this.type = type;
		this.downloadBaseUrl = downloadBaseUrl;
		this.fileName = fileName;
		this.fullPath = fullPath;
		this.layer = layer;
		this.productId = productId;
		this.isPurchased = isPurchased;
		this.boundingBox = box;
		this.usdPurchasePriceCents = priceCents;
	}

	public Bundle toBundle() {
		Bundle outState = new Bundle();
		outState.putString("name", this.name);
		outState.putInt("state", this.state);
		outState.putInt("type", this.type);
		outState.putString("downloadBaseUrl", this.downloadBaseUrl);
		outState.putString("fileName", this.fileName);
		// fullPath must be non-null here.
		outState.putString("fullPath", this.fullPath.getPath());
		outState.putInt("layer", this.layer);
		outState.putString("productId", this.productId);
		outState.putBoolean("isPurchased", this.isPurchased);
		outState.putSerializable("boundingBox", this.boundingBox);
		outState.putInt("usdPurchasePriceCents", this.usdPurchasePriceCents);
		return outState;
	}

	public void update (Map otherMap){
		// Only the state is copied; every other field keeps its value.
		this.state = otherMap.state;
	}

	@Override
	public boolean equals (Object m2){
		// The argument must be a non-null Map whose downloadBaseUrl and fileName are non-null.
		return ( ((Map)m2).downloadBaseUrl.equals(this.downloadBaseUrl) &&
				((Map)m2).fileName.equals(this.fileName) &&
				((Map)m2).type == this.type &&
				((Map)m2).layer == this.layer);
	}

	@Override
	public int hashCode() {
		return downloadBaseUrl.hashCode() ^ fileName.hashCode() ^ type ^ layer;
	}

	@Override
	public String toString() {
		return this.name + " (state="+this.state+", layer="+this.layer+", productId="+this.productId+")";
	}

}
