/*
 * Provider array with the same four modules, in the same order, as EncryptedOverlayTileProvider:
 * Map-list archives first, then the filesystem cache, then generic archives, then the downloader.
 * Each tile request is tried against them in that order until one returns a tile. The modules are
 * kept only in local variables, so no method can later toggle the encrypted module or reach a
 * single module directly.
 */
package net.elrirex.thmaps;

import android.content.Context;

import java.util.List;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class MapTileProviderBasic extends MapTileProviderArray implements IMapTileProviderCallback {

	public MapTileProviderBasic(Context context, ITileSource pTileSource, List<Map> pMapDrawList, EncryptionEngine encryptionEngine) {
		// Builds the receiver and network check from the context, then delegates to the full
		// constructor.
		this(new SimpleRegisterReceiver(context),
				new NetworkAvailabliltyCheck(context), pTileSource, context, pMapDrawList, encryptionEngine);
	}

	public MapTileProviderBasic(IRegisterReceiver pRegisterReceiver, INetworkAvailablityCheck pNetworkAvailablityCheck, ITileSource pTileSource, Context pContext, List<Map> pMapDrawList, EncryptionEngine encryptionEngine) {
		super(pTileSource, pRegisterReceiver);
		// Lets the downloader save fetched tiles where the filesystem module, added next, can read
		// them on later requests.
		final TileWriter tileWriter = new TileWriter();

		EncryptedArchiveProvider encryptedProvider = new EncryptedArchiveProvider(pMapDrawList, encryptionEngine, pRegisterReceiver, pTileSource);
		// First in the list, so the Map-list archives override every other tile source.
		mTileProviderList.add(encryptedProvider);

		// if we've been given a cache location in pTileSource, then use a local provider.
		MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(pRegisterReceiver, pTileSource);
		mTileProviderList.add(fileSystemProvider);

		// we put it right after the local tile provider
		MapTileFileArchiveProvider archiveProvider = new MapTileFileArchiveProvider(pRegisterReceiver, pTileSource);
		mTileProviderList.add(archiveProvider);

		// finally the tile downloader
		MapTileDownloader downloaderProvider = new MapTileDownloader(pTileSource, tileWriter, pNetworkAvailablityCheck);
		// Last, so the network is used only when no local module returned the tile.
		mTileProviderList.add(downloaderProvider);

	}


}
