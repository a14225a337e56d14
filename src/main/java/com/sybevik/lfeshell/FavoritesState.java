/*
 * Answers whether a package has finished downloading and whether a file path belongs to a
 * favourite.
 */
package com.sybevik.lfeshell;

public interface FavoritesState {
	public boolean isComplete(String pkgId);
	public boolean checkFavorite(String pkgId, String version, String filePath);
}
