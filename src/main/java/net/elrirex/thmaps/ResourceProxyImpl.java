package net.elrirex.thmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

/**
 *
 * A {@link ResourceProxy} implementation that looks up application resources
 * by name and falls back to the default behaviour.
 *
 */
public class ResourceProxyImpl extends DefaultResourceProxyImpl {

	/**
	* The context used to look up application resources.
	*/
	final private Context mContext;

	public ResourceProxyImpl(final Context pContext) {
    	super(pContext);
    	mContext = pContext;
    }

	/**
	 * A method to return a string from the resource set by the library
	 * user. If no string resource is set, a string from the default
	 * proxy implementation will be returned.
	 * @return string
	 * @see org.osmdroid.ResourceProxy#getString(org.osmdroid.ResourceProxy.string)
	 */
	@Override
	public String getString(final ResourceProxy.string aResourceString) {
		try {
			// Reflection looks up the static R.string field whose name matches the enum constant's
			// name exactly. getInt(null) works because the field is static. Renaming a resource
			// silently stops it overriding the library default.
			final int id = R.string.class.getDeclaredField(aResourceString.name()).getInt(null);
			return mContext.getString(id);
		} catch (final Exception e) {
			return super.getString(aResourceString);
		}
	}

	/**
	 * A method to return a bitmap from the resource set by the library
	 * user. If no bitmap resource is set, a bitmap from the default
	 * proxy implementation will be returned.
	 * @return bitmap
	 * @see org.osmdroid.ResourceProxy#getBitmap(org.osmdroid.ResourceProxy.bitmap)
	 */
	@Override
	public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {
		try {
			// Same name matching as getString, but against R.drawable. decodeResource builds a new
			// Bitmap on every call.
			final int id = R.drawable.class.getDeclaredField(pResId.name()).getInt(null);
			return BitmapFactory.decodeResource(mContext.getResources(), id);
		} catch (final Exception e) {
			return super.getBitmap(pResId);
		}
	}

	/**
	 * A method to return a drawable from the resource set by the library
	 * user. If no drawable resource is set, a drawable from the default
	 * proxy implementation will be returned.
	 * @return drawable
	 * @see org.osmdroid.ResourceProxy#getDrawable(org.osmdroid.ResourceProxy.bitmap)
	 */
	@Override
	public Drawable getDrawable(final ResourceProxy.bitmap pResId) {
		try {
			final int id = R.drawable.class.getDeclaredField(pResId.name()).getInt(null);
			return mContext.getResources().getDrawable(id);
		} catch (final Exception e) {
			return super.getDrawable(pResId);
		}
	}
}
