/*
 * Parser used off the router; it overrides nothing, so the base-class parsing applies unchanged.
 */
package com.telleria.circlehome.logic;

public class DefaultResponseParser extends CircleResponseParser {
	
}
