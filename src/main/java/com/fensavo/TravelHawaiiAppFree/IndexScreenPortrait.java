/*
 * Inherits all behavior of IndexScreen unchanged, under its own activity class.
 */
package com.fensavo.TravelHawaiiAppFree;

public class IndexScreenPortrait extends IndexScreen {
}
