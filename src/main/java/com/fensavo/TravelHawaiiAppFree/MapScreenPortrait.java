/*
 * Subclass of MapScreen that inherits all behaviour and adds nothing.
 */
package com.fensavo.TravelHawaiiAppFree;

public class MapScreenPortrait extends MapScreen
{
}
