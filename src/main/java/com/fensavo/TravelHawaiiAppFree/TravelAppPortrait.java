/*
 * Portrait variant of the page screen; all of its behaviour comes from TravelApp.
 */
package com.fensavo.TravelHawaiiAppFree;

public class TravelAppPortrait extends TravelApp {
}
