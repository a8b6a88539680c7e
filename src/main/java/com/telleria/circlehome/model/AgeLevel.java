/*
 * Maps an age label to a numeric level once, at construction; the label is stored as given, and
 * getAgeLabel later replaces null with an empty string.
 */
package com.telleria.circlehome.model;

import com.telleria.circlehome.utils.Validation;

import java.util.HashMap;

public class AgeLevel {

  private String ageLabel;
  private int level;

  AgeLevel (String age) {
    level = -1;
    this.ageLabel = age;
    parseLevel();
  }

  /**
   * The lookup is exact and case-sensitive: "Teen" gives 2, while "teen" or any unknown label
   * leaves the level at -1.
   */
  private void parseLevel() {
    String ageValue = getAgeLabel();

    if(!Validation.isPresentAndNotNull(ageValue)) return;
    HashMap<String, Integer> ageMap = new HashMap<String, Integer>();
    ageMap.put("Pre-K", 0);
    ageMap.put("Kid", 1);
    ageMap.put("Teen", 2);
    ageMap.put("Adult", 3);

    Integer levelval = ageMap.get(ageValue);
    if(levelval == null) {
      return;
    }
    level = levelval;
  }

  protected int getLevel() {
    return this.level;
  }

  protected String getAgeLabel() {
    if(ageLabel == null) ageLabel = "";
    return ageLabel;
  }
}
