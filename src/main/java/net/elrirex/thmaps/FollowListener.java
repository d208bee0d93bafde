package net.elrirex.thmaps;

/**
 * Implementations receive the new state, true while the map is following.
 */
public interface FollowListener {
	/**
	 * Called when the map's following state changes.
	 *
	 * @param following
	 */
	public void following(boolean following);
}
