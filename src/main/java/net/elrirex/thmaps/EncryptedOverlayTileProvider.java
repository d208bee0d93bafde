/*
 * osmdroid provider array whose modules are consulted in the order they are added. Tiles are
 * looked up first in the Map-list archives, then in the tile cache directory, then in generic
 * archive files, and last by network download. References to the modules are kept, so callers can
 * switch the encrypted module on and off, drop the in-memory tile cache and ask the owning view to
 * redraw.
 */
package net.elrirex.thmaps;

import android.content.Context;

import java.util.List;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class EncryptedOverlayTileProvider extends MapTileProviderArray implements IMapTileProviderCallback {

	EncryptedArchiveProvider encryptedProvider;
	MapTileFilesystemProvider fileSystemProvider;
	MapTileFileArchiveProvider archiveProvider;
	MapTileDownloader downloaderProvider;

	public EncryptedOverlayTileProvider(Context pContext, ITileSource pTileSource, List<Map> pMapDrawList, EncryptionEngine encryptionEngine) {
        // Builds the receiver and network check from the context, then delegates to the full
        // constructor.
        this(new SimpleRegisterReceiver(pContext),
                new NetworkAvailabliltyCheck(pContext), pTileSource, pContext, pMapDrawList, encryptionEngine);
	}

	public EncryptedOverlayTileProvider(IRegisterReceiver pRegisterReceiver, INetworkAvailablityCheck pNetworkAvailablityCheck, ITileSource pTileSource, Context pContext, List<Map> pMapDrawList, EncryptionEngine encryptionEngine) {
		super(pTileSource, pRegisterReceiver);
		// The downloader uses the writer to save fetched tiles to the filesystem cache, where
		// fileSystemProvider can find them later.
		final TileWriter tileWriter = new TileWriter();

		encryptedProvider = new EncryptedArchiveProvider(pMapDrawList, encryptionEngine, pRegisterReceiver, pTileSource);
		// Added first, so tiles found in the Map-list archives take priority over the cache, other
		// archives and the network.
		mTileProviderList.add(encryptedProvider);

		// if we've been given a cache location in pTileSource, then use a local provider.
		fileSystemProvider = new MapTileFilesystemProvider(pRegisterReceiver, pTileSource);
		mTileProviderList.add(fileSystemProvider);

		// we put it right after the local tile provider
		archiveProvider = new MapTileFileArchiveProvider(pRegisterReceiver, pTileSource);
		mTileProviderList.add(archiveProvider);

		// finally the tile downloader
		downloaderProvider = new MapTileDownloader(pTileSource, tileWriter, pNetworkAvailablityCheck);
		mTileProviderList.add(downloaderProvider);
	}

	public void clearCache(){
		// Already loaded tiles stay in this memory cache and would keep being drawn. Clearing it
		// makes the next draw fetch tiles through the modules again, for example after the
		// encrypted module is toggled.
		mTileCache.clear();
	}

	/**
	 * Tells the map view that owns this provider to redraw its tiles.
	 */
	public void invalidate(){
		// The handler is null until a map view has attached one, so nothing is sent before that.
		if (mTileRequestCompleteHandler != null)
			mTileRequestCompleteHandler.sendEmptyMessage(MapTile.MAPTILE_SUCCESS_ID);
	}

	public void enableEncryptedProvider(){
		// Affects only later loadTile calls. Tiles already in the memory cache remain until
		// clearCache is called.
		encryptedProvider.enable();
	}

	public void disableEncryptedProvider(){
		encryptedProvider.disable();
	}
}
