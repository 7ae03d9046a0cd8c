/*
 * Inherits all behavior of Favorites unchanged, under its own activity class.
 */
package com.fensavo.TravelHawaiiAppFree;

public class FavoritesPortrait extends Favorites {
}
