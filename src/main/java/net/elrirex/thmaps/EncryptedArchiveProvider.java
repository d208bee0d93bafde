/*
 * Serves osmdroid map tiles from the local archive files of a shared list of Map entries. Each
 * Map's archive is opened on first use and kept for later requests. Tile loader threads call
 * loadTile, which checks the enabled flag, the tile source and SD card availability before asking
 * getInputStream for data. getInputStream walks the list in order and returns the first archive
 * stream that holds the tile. For commercial maps, that stream is first wrapped by the
 * EncryptionEngine, and the tile source then turns the stream into a Drawable.
 */
package net.elrirex.thmaps;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedArchiveProvider extends MapTileFileStorageProviderBase {

	private static final Logger logger = LoggerFactory.getLogger(MapTileFileArchiveProvider.class );

	/**
	 * Keyed by Map, whose equals and hashCode use only download URL, file name, type and layer.
	 * Two Map objects that match on those fields share one opened archive.
	 */
	private HashMap<Map, IArchiveFile> archiveFiles;
	private EncryptionEngine mEnc;
	/**
	 * Stored as given rather than copied, so later changes to the caller's list show up here. List
	 * order decides which archive wins when several hold the same tile.
	 */
	private List<Map> mapDrawList;
	private boolean enabled = true;
	protected ITileSource mTileSource;

	/**
	 * Sets the tile source used to determine file extensions.
	 *
	 * @see MapTileFileArchiveProvider#MapTileFileArchiveProvider(IRegisterReceiver, ITileSource)
	 */
	public EncryptedArchiveProvider(List<Map> pMapDrawList, EncryptionEngine pEnc, final IRegisterReceiver pRegisterReceiver, final ITileSource pTileSource) {
		// Thread count and queue size come from the base class constants, so several loader
		// threads may run loadTile at the same time.
		super(pRegisterReceiver, NUMBER_OF_TILE_FILESYSTEM_THREADS, TILE_FILESYSTEM_MAXIMUM_QUEUE_SIZE);
		this.archiveFiles = new HashMap<Map, IArchiveFile>();
		mTileSource = pTileSource;
		mapDrawList = pMapDrawList;
		mEnc = pEnc;
	}

	public void enable(){
		this.enabled = true;
	}

	public void disable(){
		this.enabled = false;
	}

	@Override
	public boolean getUsesDataConnection() {
		return false;
	}

	@Override
	protected String getName() {
		return "File Archive Provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "filearchive";
	}

	@Override
	protected Runnable getTileLoader() {
		return new EncryptedArchiveProvider.TileLoader();
	}

	@Override
	public int getMinimumZoomLevel() {
		// With no tile source, the minimum zoom is Integer.MAX_VALUE and the maximum is
		// Integer.MIN_VALUE, so no zoom level falls inside the range.
		return mTileSource != null ? mTileSource.getMinimumZoomLevel() : Integer.MAX_VALUE;
	}

	@Override
	public int getMaximumZoomLevel() {
		return mTileSource != null ? mTileSource.getMaximumZoomLevel() : Integer.MIN_VALUE;
	}

	@Override
	public void setTileSource(final ITileSource pTileSource) {
		mTileSource = pTileSource;
	}


	/**
	 * Synchronized because the loader threads share the archiveFiles HashMap and lazily add
	 * entries to it.
	 */
	private synchronized InputStream getInputStream(MapTile pTile) {
		InputStream mIS = null;
		for(Map m : mapDrawList){
			if(!archiveFiles.containsKey(m)){
				// When the factory returns null, nothing is cached and the map is skipped. A later
				// request tries to open that archive again.
				final IArchiveFile createdFile = ArchiveFileFactory.getArchiveFile(m.fullPath);
				if (createdFile != null)
					archiveFiles.put(m, createdFile);
			}
			if(archiveFiles.containsKey(m)){
				if(m.type==Map.TYPE_COMMERCIAL){
					mIS = archiveFiles.get(m).getInputStream(mTileSource, pTile);
				}else{
					mIS = archiveFiles.get(m).getInputStream(mTileSource, pTile);
				}
			}else{
				continue;
			}
			// The first map in list order that yields a stream wins. For example, with the list
			// [A, B], where A lacks the tile and B has it, A gives null and the loop moves on to
			// return B's stream.
			if(mIS != null){
				// commercial map tiles pass through the encryption engine
				if(m.type==Map.TYPE_COMMERCIAL){
					mIS = mEnc.encryptInputStream(mIS);
				}
				break;
			}
		}

		// Null when the list is empty or no archive holds the tile.
		return mIS;
	}

	private class TileLoader extends MapTileModuleProviderBase.TileLoader {

		@Override
		public Drawable loadTile(final MapTileRequestState pState) {
			// Returning null here marks the tile as not found by this module, leaving it to any
			// later module in the provider array.
			if (!enabled)
				return null;

			if (mTileSource == null) {
				return null;
			}

			final MapTile pTile = pState.getMapTile();

			// if there's no sdcard then don't do anything
			if (!getSdCardAvailable()) {
				return null;
			}

			InputStream inputStream = null;
			Drawable drawable = null;

			try {
				inputStream = getInputStream(pTile);

				// Check the tile source to see if its file is available and if so, then render the drawable
				// and return the tile
				if (inputStream != null) {
					drawable = mTileSource.getDrawable(inputStream);
					return drawable;
				}

			} catch (final Throwable e) {
				logger.error("Error loading tile", e);

			} finally {
				// The finally block also runs on the successful return above, so the stream is
				// closed only after getDrawable has read it.
				if (inputStream != null) {
					try {
						StreamUtils.closeStream(inputStream);
					} catch (final Exception e) {
					}
				}
			}

			return drawable;
		}

	}

}
