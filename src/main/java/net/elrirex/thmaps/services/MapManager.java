/*
 * Runs as an Android service that keeps a fixed catalogue of offline map files and handles intent
 * commands to report, download, cancel or delete them. Each command carries a Map rebuilt from a
 * bundle, and each handler finds the matching catalogue entry with indexOf and changes that
 * entry's state. A download puts a QueueItem into the synchronized queue and starts its own
 * DownloaderThread. The thread streams to a temporary file, moves it into place and sends status
 * broadcasts, and the item leaves the queue when the thread ends. Broadcasts carry byte counts
 * only while a map is queued.
 */
package net.elrirex.thmaps.services;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import net.elrirex.thmaps.Map;
import net.elrirex.thmaps.R;

import org.osmdroid.util.BoundingBoxE6;

public class MapManager extends Service {
	/**
	 * Values of the integer "COMMAND" extra read by onStart. A missing extra counts as
	 * COMMAND_BROADCAST_STATUS.
	 */
	public static int COMMAND_BROADCAST_STATUS = 0;
	public static int COMMAND_DOWNLOAD_MAP = 1;
	public static int COMMAND_DELETE_MAP = 2;
	public static int COMMAND_CANCEL_DOWNLOAD = 3;
	
	/**
	 * Action of every status and error broadcast. Receivers get the map as a bundle in the "map"
	 * extra.
	 */
	public static String INTENT_ACTION_MAP_STATUS_BROADCAST = "net.elrirex.thmaps.MAP_STATUS_BROADCAST";
	
	ArrayList<Map> mapList;
	

	/**
	 * Download progress for one map. Both counters stay -1 until the thread has connected, and
	 * totalBytes stays -1 if the server reports no length.
	 */
	class QueueItem {
		public Map map;
		public int totalBytes = -1;
		public int bytesDownloaded = -1;
		DownloaderThread downloaderThread = null;
		
		QueueItem(Map pMap) {
			this.map = pMap;
		}
	}
	
	// Downloader threads and the main thread share the queue, so it is synchronized.
	private java.util.Map<Map, QueueItem> queue = Collections.synchronizedMap(new LinkedHashMap<Map, QueueItem>());
	
	String storageState;
	File externalStoragePath;
	String mapPathBase;
	
	@Override
	public void onCreate() {
		storageState = Environment.getExternalStorageState();
		externalStoragePath = Environment.getExternalStorageDirectory();
		mapPathBase = this.getResources().getString(R.string.config_map_path);

		/* if we have external storage, check to make make sure that our directory exists and
		 * create it if it doesn't*/	
		 
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			//We can read and write the media
			File mapPath = new File(externalStoragePath + "/" + mapPathBase);
			
			// The directory is ensured only when storage is mounted; the catalogue below is built
			// either way.
			if (!mapPath.exists()) {
				mapPath.mkdir();
			}
		}
		
		/* build the list of all maps in the system */
		mapList = new ArrayList<Map>();
		
		/* California Background */
		Map map = new Map(
				"California Background",
				Map.STATE_AVAILABLE,
				Map.TYPE_PUBLIC,
				"http://maps.example/dist/",
				"gs-california.gemf",
				new File(externalStoragePath + "/" + mapPathBase + "/gs-california.gemf"),
				5,
				"net.elrirex.maps.californiafree",
				false,
				new BoundingBoxE6(42,-114,32.5,-124.4),
				595
		);
		// The file on storage decides the starting state, overriding the state given to the
		// constructor. A file already at fullPath marks the map downloaded, so a map fetched in an
		// earlier run is not offered again. Every entry below repeats this check.
		if (map.fullPath.exists()) {
			map.state = Map.STATE_DOWNLOADED;
		} else {
			map.state = Map.STATE_AVAILABLE;
		}
		// Maps are broadcast in the order they are added here.
		mapList.add(map);
		
		/* Nevada Background */
		map = new Map(
				"Nevada Background",
				Map.STATE_AVAILABLE,
				Map.TYPE_PUBLIC,
				"http://maps.example/dist/",
				"gs-nevada.gemf",
				new File(externalStoragePath + "/" + mapPathBase + "/gs-nevada.gemf"),
				5,
				"net.elrirex.maps.nevadafree",
				false,
				new BoundingBoxE6(42.0,-114.0,35.0,-120.0),
				595
		);
		if (map.fullPath.exists()) {
			map.state = Map.STATE_DOWNLOADED;
		} else {
			map.state = Map.STATE_AVAILABLE;
		}
		mapList.add(map);

		/* Arizona Background */
		map = new Map(
				"Arizona Background",
				Map.STATE_AVAILABLE,
				Map.TYPE_PUBLIC,
				"http://maps.example/dist/",
				"gs-arizona.gemf",
				new File(externalStoragePath + "/" + mapPathBase + "/gs-arizona.gemf"),
				5,
				"net.elrirex.maps.arizonafree",
				false,
				new BoundingBoxE6(37.1, -109, 31.2, -114.7),
				595
		);
		if (map.fullPath.exists()) {
			map.state = Map.STATE_DOWNLOADED;
		} else {
			map.state = Map.STATE_AVAILABLE;
		}
		mapList.add(map);

		/* Utah Background */
		map = new Map(
				"Utah Background",
				Map.STATE_AVAILABLE,
				Map.TYPE_PUBLIC,
				"http://maps.example/dist/",
				"gs-utah.gemf",
				new File(externalStoragePath + "/" + mapPathBase + "/gs-utah.gemf"),
				5,
				"net.elrirex.maps.utahfree",
				false,
				new BoundingBoxE6(42.1, -109, 36.9, -114.1),
				595
		);
		if (map.fullPath.exists()) {
			map.state = Map.STATE_DOWNLOADED;
		} else {
			map.state = Map.STATE_AVAILABLE;
		}
		mapList.add(map);

		/* Oregon Background */
		map = new Map(
				"Oregon Background",
				Map.STATE_AVAILABLE,
				Map.TYPE_PUBLIC,
				"http://maps.example/dist/",
				"gs-oregon.gemf",
				new File(externalStoragePath + "/" + mapPathBase + "/gs-oregon.gemf"),
				5,
				"net.elrirex.maps.oregonfree",
				false,
				new BoundingBoxE6(46.0, -116.2, 41.9, -124.8),
				595
		);
		if (map.fullPath.exists()) {
			map.state = Map.STATE_DOWNLOADED;
		} else {
			map.state = Map.STATE_AVAILABLE;
		}
		mapList.add(map);

		/* Washington Background */
		map = new Map(
				"Washington Background",
				Map.STATE_AVAILABLE,
				Map.TYPE_PUBLIC,
				"http://maps.example/dist/",
				"gs-washington.gemf",
				new File(externalStoragePath + "/" + mapPathBase + "/gs-washington.gemf"),
				5,
				"net.elrirex.maps.washingtonfree",
				false,
				new BoundingBoxE6(49.0, -116.8, 45.5, -124.9),
				595
		);
		if (map.fullPath.exists()) {
			map.state = Map.STATE_DOWNLOADED;
		} else {
			map.state = Map.STATE_AVAILABLE;
		}
		mapList.add(map);

		
		/* Kings Canyon */
		map = new Map(
				"Kings Canyon",
				Map.STATE_AVAILABLE,
				Map.TYPE_COMMERCIAL,
				"http://maps.example/dist/",
				"th-kingscyn-e1.gemf",
				new File(externalStoragePath + "/" + mapPathBase + "/th-kingscyn-e1.gemf"),
				10,
				"net.elrirex.thmaps.kingscyn",
				false,
				new BoundingBoxE6(37.1370529, -118.2564542, 36.7676536, -118.9204034),
				595
		);
		// From here on the entries are TYPE_COMMERCIAL rather than TYPE_PUBLIC; the state check is
		// the same.
		if (map.fullPath.exists()) {
			map.state = Map.STATE_DOWNLOADED;
		} else {
			map.state = Map.STATE_AVAILABLE;
		}
		mapList.add(map);
		
		/* Mammoth High Country */
		map = new Map(
				"Mammoth High Country",
				Map.STATE_AVAILABLE,
				Map.TYPE_COMMERCIAL,
				"http://maps.example/dist/",
				"mammoth-e1.gemf",
				new File(externalStoragePath + "/" + mapPathBase + "/mammoth-e1.gemf"),
				10,
				"net.elrirex.thmaps.mmhc",
				false,
				new BoundingBoxE6(38.0008095, -118.7935567, 37.4985479, -119.2517868),
				595
		);
		if (map.fullPath.exists()) {
			map.state = Map.STATE_DOWNLOADED;
		} else {
			map.state = Map.STATE_AVAILABLE;
		}
		mapList.add(map);

		/* San Gorgonio */
		map = new Map(
				"San Gorgonio",
				Map.STATE_AVAILABLE,
				Map.TYPE_COMMERCIAL,
				"http://maps.example/dist/",
				"sangorgonio-e1.gemf",
				new File(externalStoragePath + "/" + mapPathBase + "/sangorgonio-e1.gemf"),
				10,
				"net.elrirex.thmaps.sang",
				false,
				new BoundingBoxE6(34.1770045, -116.7015663, 33.9676285, -116.9881194),
				595
		);
		if (map.fullPath.exists()) {
			map.state = Map.STATE_DOWNLOADED;
		} else {
			map.state = Map.STATE_AVAILABLE;
		}
		mapList.add(map);
		
		
		/* Lake Tahoe */
		map = new Map(
				"Lake Tahoe",
				Map.STATE_AVAILABLE,
				Map.TYPE_COMMERCIAL,
				"http://maps.example/dist/",
				"th-laketahoe-e1.gemf",
				new File(externalStoragePath + "/" + mapPathBase + "/th-laketahoe-e1.gemf"),
				10,
				"net.elrirex.thmaps.laketahoe",
				false,
				new BoundingBoxE6(39.3304237, -119.8780588, 38.7073632, -120.2510374),
				595
		);
		if (map.fullPath.exists()) {
			map.state = Map.STATE_DOWNLOADED;
		} else {
			map.state = Map.STATE_AVAILABLE;
		}
		mapList.add(map);
		
		/* Death Valley */
		map = new Map(
				"Death Valley",
				Map.STATE_AVAILABLE,
				Map.TYPE_COMMERCIAL,
				"http://maps.example/dist/",
				"th-deathvalley-e1.gemf",
				new File(externalStoragePath + "/" + mapPathBase + "/th-deathvalley-e1.gemf"),
				10,
				"net.elrirex.thmaps.dv",
				false,
				new BoundingBoxE6(37.5280056, -116.2318503, 35.3917076, -118.0102834),
				595
		);
		if (map.fullPath.exists()) {
			map.state = Map.STATE_DOWNLOADED;
		} else {
			map.state = Map.STATE_AVAILABLE;
		}
		mapList.add(map);
		
		/* Joshua Tree */
		
		map = new Map(
				"Joshua Tree",
				Map.STATE_AVAILABLE,
				Map.TYPE_COMMERCIAL,
				"http://maps.example/dist/",
				"th-joshuatree-e1.gemf",
				new File(externalStoragePath + "/" + mapPathBase + "/th-joshuatree-e1.gemf"),
				10,
				"net.elrirex.thmaps.jt",
				false,
				new BoundingBoxE6(34.1390739, -115.2371088, 33.6513648, -116.5530672),
				595
		);
		if (map.fullPath.exists()) {
			map.state = Map.STATE_DOWNLOADED;
		} else {
			map.state = Map.STATE_AVAILABLE;
		}
		mapList.add(map);
		
	}
	
	
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			// Each branch reads COMMAND with a default equal to the value it tests, so a missing
			// extra can match only the first branch. For example, a value of 3 fails the tests for
			// 0 and 1 and then runs cancelDownload.
			if (intent.getIntExtra("COMMAND", COMMAND_BROADCAST_STATUS) == COMMAND_BROADCAST_STATUS) {
				broadcastStatus(mapList);
			} else if (intent.getIntExtra("COMMAND", COMMAND_DOWNLOAD_MAP) == COMMAND_DOWNLOAD_MAP) {
				// The bundle builds a separate Map object. downloadMap looks up the catalogue's
				// own instance, so state changes land in mapList.
				downloadMap(new Map(intent.getBundleExtra("map")));
			} else if (intent.getIntExtra("COMMAND", COMMAND_CANCEL_DOWNLOAD) == COMMAND_CANCEL_DOWNLOAD) {
				cancelDownload(new Map(intent.getBundleExtra("map")));
			} else if (intent.getIntExtra("COMMAND", COMMAND_DELETE_MAP) == COMMAND_DELETE_MAP) {
				deleteMap(new Map(intent.getBundleExtra("map")));
			}
			
		}
	}


	/**
	 * Returning null gives bound clients no interface, so the service is driven only by
	 * startService intents and observed through its broadcasts.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// We are not implementing a usable service binding mechanism for service intents
		return null;
	}

	
	/**
	 * Sends one broadcast per map, in list order.
	 */
	private void broadcastStatus(final ArrayList<Map> pMapArray) {
		for (Map m : pMapArray) {
			broadcastStatus(m);
		}
	}

	/**
	 * Carries the same extras as a status broadcast plus the "error" text. Its only callers run
	 * before the thread removes the item from the queue, so the byte counts reached are included.
	 */
	private void broadcastError(final Map pMap, final String pError) {
		Intent i = new Intent();
		i.setAction(INTENT_ACTION_MAP_STATUS_BROADCAST);
		i.putExtra("map", pMap.toBundle());
		i.putExtra("error", pError);
		
		QueueItem qi = queue.get(pMap);
		
		if (qi != null) {
			i.putExtra("totalBytes", qi.totalBytes); 	
			i.putExtra("bytesDownloaded", qi.bytesDownloaded);
		}

		sendBroadcast(i);		
	}
	
	private void broadcastStatus(final Map pMap) {
		Intent i = new Intent();
		i.setAction(INTENT_ACTION_MAP_STATUS_BROADCAST);
		i.putExtra("map", pMap.toBundle());

		QueueItem qi = queue.get(pMap);
		
		if (qi != null) {
			i.putExtra("totalBytes", qi.totalBytes); 	
			i.putExtra("bytesDownloaded", qi.bytesDownloaded);
		}

		sendBroadcast(i);
	}
	
	/**
	 * Returns false when the map is not in the catalogue. The state is set to downloading before
	 * the thread starts, and the thread first broadcasts status, so listeners see the new state.
	 */
	private boolean downloadMap(final Map pMap) {
		boolean returnVal = true;
		int mapIndex = mapList.indexOf(pMap);

		if (mapIndex != -1) {	
			Map map = mapList.get(mapIndex);
			map.state = Map.STATE_DOWNLOADING;
			QueueItem item = new QueueItem(map);
			
			// The item is queued before the thread starts, so the thread's broadcasts find it and
			// cancelDownload can reach its thread.
			queue.put(map, item);
			
			item.downloaderThread = new DownloaderThread(item);
			item.downloaderThread.start();
		} else {
			returnVal = false;
		}
		
		return returnVal;
	}
	
	/**
	 * Returns false for an unknown map. Otherwise the state becomes available and a status
	 * broadcast goes out, whatever File.delete returns.
	 */
	private boolean deleteMap(final Map pMap) {
		boolean returnVal = true;
		int mapIndex = mapList.indexOf(pMap);

		if (mapIndex != -1) {	
			Map map = mapList.get(mapIndex);
			map.fullPath.delete();
			map.state = Map.STATE_AVAILABLE;
			
			broadcastStatus(map);
		} else {
			returnVal = false;
		}
		
		return returnVal;
	}

	/**
	 * Marks the map available at once and asks its thread to stop. If the read loop is still
	 * running, it exits short of contentLength, and the thread reports "Download interrupted" and
	 * a final status. If the map is not queued, only the state changes and nothing is broadcast.
	 */
	private boolean cancelDownload(final Map pMap) {
		boolean returnVal = true;
		int mapIndex = mapList.indexOf(pMap);

		if (mapIndex != -1) {
			Map map = mapList.get(mapIndex);
			map.state = Map.STATE_AVAILABLE;
			QueueItem qi = queue.get(map);
			if (qi != null) {
				qi.downloaderThread.requestStop();
			}
		} else {
			returnVal = false;
		}

		return returnVal;
	}

	/**
	 * Performs one download. stopFlag is volatile so that a stop set from the service's thread is
	 * seen by the read loop.
	 */
	private class DownloaderThread extends Thread {
		private volatile boolean stopFlag = false;
		QueueItem item;
		
		DownloaderThread(QueueItem item) {
			this.item = item;
		}
		
		public void run() {
			File tmpFile = null;
			InputStream is = null;
			FileOutputStream fos = null;
			setName("Downloader: " + item.map.name);
			
			try {
				broadcastStatus(item.map);

				// Data goes to a temporary file first, so a partial download never sits at
				// fullPath, where onCreate would count it as downloaded.
				tmpFile = File.createTempFile("androidgis", ".tmp", Environment.getExternalStorageDirectory());
			
				URL url = new URL(item.map.downloadBaseUrl + "/" + item.map.fileName);
				URLConnection ucon = url.openConnection();
				// getContentLength returns -1 when the server sends no length. totalBytesRead can
				// then never equal it, so such a download ends in the interrupted branch.
				int contentLength = ucon.getContentLength();
				int totalBytesRead = 0;
				item.totalBytes = contentLength;

				is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				fos = new FileOutputStream(tmpFile);

				byte[] buf = new byte[16384];
				int bytesRead = 0;

				int lastUpdate = 0;
				
				
				
				// read until eof or a stop request
				while ((bytesRead = bis.read(buf, 0, buf.length)) != -1 && !stopFlag) {
					// The read happens before stopFlag is tested. The chunk read when a stop is
					// seen is therefore dropped unwritten, and the total stays below
					// contentLength.
					totalBytesRead += bytesRead;
					fos.write(buf, 0, bytesRead);
					item.bytesDownloaded = totalBytesRead;

					/* only broadcast status over intent about every megabyte */
					if ((totalBytesRead - lastUpdate) > 1000000) {
						// If every read fills the 16384-byte buffer, 62 reads give 1,015,808
						// bytes, the first total over 1,000,000, so the first progress broadcast
						// comes then.
						lastUpdate = totalBytesRead;
						broadcastStatus(item.map);
					}
				}

				// if eof was reached and the amount of data we read is equal to contentLength
				// set fullPath and state to indicate the map is available for use
				if (totalBytesRead == contentLength) {
					// The stream is closed before the rename so all written data is in the file;
					// closing it again in the finally block has no effect.
					fos.close();
					// renameTo signals failure by returning false, and the thrown IOException
					// routes that case through the catch that resets the state and reports the
					// error.
					if (!tmpFile.renameTo(item.map.fullPath))
						throw new IOException("Cannot move the download to " + item.map.fullPath);
					item.map.state = Map.STATE_DOWNLOADED;
				} else {
					broadcastError(item.map, "Download interrupted");
					item.map.state = Map.STATE_AVAILABLE;
				}
				
				// indicate completion (or termination) of download
				broadcastStatus(item.map);

			} catch (IOException e) {
				// Any I/O failure, the rename included, leaves the map available and broadcasts
				// the exception text.
				item.map.state = Map.STATE_AVAILABLE;
				
				broadcastError(item.map, e.toString());
			} catch (Throwable t) {
				item.map.state = Map.STATE_AVAILABLE;

				broadcastError(item.map, t.toString());				
			} finally {
				// Closing the connection's stream also ends a cancelled or failed download's transfer.
				try { if (fos != null) fos.close(); } catch (IOException e) { }
				try { if (is != null) is.close(); } catch (IOException e) { }
				// After a successful rename the temporary file no longer exists, so only leftovers
				// from failed or stopped downloads are deleted.
				if (tmpFile != null && tmpFile.exists()) {
					try {
						tmpFile.delete();
					} catch (Exception e) {
						// failing to delete the temporary file is ignored
					}
				}
				
				// The item is removed last, so every broadcast from this thread carried the byte
				// counts; later status broadcasts for this map carry none.
				queue.remove(item.map);
			}
		}
		/**
		 * Only sets the flag; the thread sees it after its current read returns.
		 */
		public void requestStop() {
			stopFlag = true;
		}
	
	}
}
