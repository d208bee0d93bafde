/*
 * Provider array holding a single module, an EncryptedArchiveProvider over the given Map list.
 * Tiles therefore come only from those local archives, and nothing is read from a cache directory
 * or downloaded. The constructors fill in a default tile source, then a receiver and a network
 * check, before reaching the one that builds the module.
 */
package net.elrirex.thmaps;

import android.content.Context;

import java.util.List;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class EncryptedProvider extends MapTileProviderArray implements IMapTileProviderCallback {

	public EncryptedProvider(List<Map> pMapDrawList, EncryptionEngine pEnc, Context context) {
        // Falls back to osmdroid's default tile source when the caller gives none.
        this(pMapDrawList, pEnc, context, TileSourceFactory.DEFAULT_TILE_SOURCE);
	}

	public EncryptedProvider(List<Map> pMapDrawList, EncryptionEngine pEnc, Context context, final ITileSource aTileSource) {
        // The network check is passed along but never used, because no download module is added.
        this(pMapDrawList, pEnc, new SimpleRegisterReceiver(context),
                new NetworkAvailabliltyCheck(context), aTileSource);
	}

	public EncryptedProvider(List<Map> pMapDrawList, EncryptionEngine pEnc, final IRegisterReceiver aRegisterReceiver, final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource aTileSource) {
		super(aTileSource, aRegisterReceiver);

		// Held only in a local variable, so this module cannot be enabled or disabled later.
		EncryptedArchiveProvider encryptedProvider = new EncryptedArchiveProvider(pMapDrawList, pEnc, aRegisterReceiver, aTileSource);
		mTileProviderList.add(encryptedProvider);
	}
}
