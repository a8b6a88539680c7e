/*
 * A FilterSetting subtype that adds no fields or methods.
 */
package com.telleria.circlehome.model;

public class FilterCategory extends FilterSetting {
}
