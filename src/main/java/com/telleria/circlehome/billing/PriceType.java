/*
 * Three constants with no state; renaming one changes the cache key its price is stored under.
 */
package com.telleria.circlehome.billing;

/**
 * Which price of a subscription: short and long display forms, and the introductory price.
 * The name is part of the cache key the price is stored under.
 */
public enum PriceType {
	PRICE_SHORT, PRICE_LONG, PRICE_INTRO
}
