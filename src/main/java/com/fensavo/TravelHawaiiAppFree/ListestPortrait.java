/*
 * Same table of contents as Listest, with nothing added or changed.
 */
package com.fensavo.TravelHawaiiAppFree;

public class ListestPortrait extends Listest {

	
	
}
