package net.elrirex.thmaps.overlays;

import android.content.Context;

import net.elrirex.thmaps.FollowListener;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;

/**
 * osmdroid's location overlay that tells a FollowListener when following starts or ends,
 * including when a drag of the map ends it.
 */
public class MyLocationOverlay extends org.osmdroid.views.overlay.MyLocationOverlay {

	/**
	 * The display density, for placing the compass.
	 */
	public final float mScale;
	private final FollowListener mFollowListener;

	public MyLocationOverlay(final Context ctx, final FollowListener followListener, final MapView mapView, final ResourceProxy pResourceProxy) {
		super(ctx, mapView, pResourceProxy);
		mScale = ctx.getResources().getDisplayMetrics().density;
		mFollowListener = followListener;
	}

	public boolean isLocationFollowEnabled() {
		return isFollowLocationEnabled();
	}

	@Override
	public void enableFollowLocation() {
		final boolean wasFollowing = isFollowLocationEnabled();
		super.enableFollowLocation();
		if (!wasFollowing)
			mFollowListener.following(true);
	}

	@Override
	public void disableFollowLocation() {
		final boolean wasFollowing = isFollowLocationEnabled();
		super.disableFollowLocation();
		if (wasFollowing)
			mFollowListener.following(false);
	}
}
