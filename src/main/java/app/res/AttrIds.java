/*
 * Holds only static data: int position constants named index… and int id arrays named ids…, with
 * no methods. A caller reads one value by pairing an array with a position, as ids…[index…]. The
 * arrays are built once when the class is initialized and shared by every caller. final fixes each
 * field's reference but not the array's elements, so a write into an element is seen by every
 * reader. Each non-empty array lists distinct values in ascending order. Nothing in this class
 * records which array a position constant belongs to.
 */
package app.res;

/**
 * Styleable attribute id arrays and the indices into them.
 */
public final class AttrIds {
   /**
    * Each constant is a position into an array, not an id, and many constants share a value
    * (indexA1, indexA2 and indexH are all 4), so the value alone cannot show which array it
    * targets. A position is valid only for an array longer than it. 28 needs at least 29 entries,
    * which idsLowerA has exactly. idsLowerB, with one entry, accepts only 0 and throws
    * ArrayIndexOutOfBoundsException for anything else.
    */
   public static final int indexA0 = 28;
   public static final int indexA1 = 4;
   public static final int indexA2 = 4;
   public static final int indexA3 = 16;
   public static final int indexA4 = 9;
   public static final int indexA5 = 21;
   /**
    * Within a suffix run the values rise by one from letter to letter (indexA0 28, indexB0 29,
    * indexC0 30). The constants are independent literals, so changing one leaves its neighbours
    * untouched; each must be edited on its own.
    */
   public static final int indexB0 = 29;
   public static final int indexB1 = 5;
   public static final int indexB2 = 5;
   public static final int indexB3 = 17;
   public static final int indexB4 = 10;
   public static final int indexB5 = 22;
   public static final int indexC0 = 30;
   public static final int indexC1 = 6;
   public static final int indexC2 = 6;
   public static final int indexC3 = 18;
   public static final int indexC4 = 11;
   public static final int indexC5 = 23;
   /**
    * The constants without a digit count up from 0 in separate runs. indexD to indexH hold 0 to 4,
    * indexL to indexU start again at 0 and reach 9, and indexY and indexZ restart once more at 0
    * and 1.
    */
   public static final int indexD = 0;
   public static final int indexD0 = 31;
   public static final int indexD1 = 7;
   public static final int indexD2 = 7;
   public static final int indexD3 = 19;
   public static final int indexD4 = 12;
   public static final int indexD5 = 24;
   public static final int indexE = 1;
   public static final int indexE0 = 32;
   public static final int indexE1 = 8;
   public static final int indexE2 = 8;
   public static final int indexE3 = 20;
   public static final int indexE4 = 13;
   public static final int indexE5 = 25;
   public static final int indexF = 2;
   public static final int indexF0 = 33;
   public static final int indexF1 = 9;
   public static final int indexF4 = 14;
   public static final int indexF5 = 26;
   public static final int indexG = 3;
   public static final int indexG0 = 34;
   public static final int indexG1 = 10;
   /**
    * The suffix-2 run holds 4 to 8 from indexA2 to indexE2, then drops back to 0 at indexG2 and
    * rises to 9 by indexP2. It restarts again at indexS2, indexV2 and indexX2.
    */
   public static final int indexG2 = 0;
   public static final int indexG4 = 15;
   public static final int indexG5 = 27;
   public static final int indexH = 4;
   public static final int indexH0 = 35;
   public static final int indexH1 = 11;
   public static final int indexH2 = 1;
   public static final int indexH4 = 16;
   public static final int indexH5 = 28;
   /**
    * indexI0 is 37, two above indexH0 at 35; no other constant ending in 0 holds 36.
    */
   public static final int indexI0 = 37;
   public static final int indexI1 = 14;
   public static final int indexI2 = 2;
   public static final int indexI4 = 17;
   public static final int indexI5 = 29;
   public static final int indexJ0 = 38;
   public static final int indexJ1 = 15;
   public static final int indexJ2 = 3;
   public static final int indexJ4 = 18;
   public static final int indexJ5 = 30;
   public static final int indexK0 = 39;
   public static final int indexK2 = 4;
   /**
    * indexK3, indexM3 and indexP3 are all 0. The suffix-3 values then rise from 1 at indexQ3 to 9
    * at indexY3.
    */
   public static final int indexK3 = 0;
   public static final int indexK4 = 19;
   public static final int indexK5 = 31;
   public static final int indexL = 0;
   public static final int indexL1 = 0;
   public static final int indexL2 = 5;
   public static final int indexL4 = 20;
   public static final int indexL5 = 32;
   public static final int indexM = 1;
   public static final int indexM0 = 0;
   public static final int indexM2 = 6;
   public static final int indexM3 = 0;
   public static final int indexM4 = 21;
   public static final int indexM5 = 33;
   public static final int indexN = 2;
   public static final int indexN0 = 1;
   public static final int indexN1 = 0;
   public static final int indexN2 = 7;
   public static final int indexN4 = 22;
   public static final int indexN5 = 34;
   public static final int indexO = 3;
   public static final int indexO0 = 2;
   public static final int indexO1 = 1;
   public static final int indexO2 = 8;
   public static final int indexO4 = 23;
   public static final int indexO5 = 35;
   public static final int indexP = 4;
   public static final int indexP0 = 3;
   public static final int indexP2 = 9;
   public static final int indexP3 = 0;
   public static final int indexP4 = 24;
   public static final int indexP5 = 36;
   public static final int indexQ = 5;
   public static final int indexQ0 = 4;
   public static final int indexQ3 = 1;
   public static final int indexQ5 = 37;
   public static final int indexR = 6;
   public static final int indexR0 = 5;
   public static final int indexR3 = 2;
   /**
    * The suffix-4 run reaches 24 at indexP4, then restarts at 0 with indexR4 and climbs without
    * gaps to 8 at indexZ4.
    */
   public static final int indexR4 = 0;
   public static final int indexR5 = 38;
   public static final int indexS = 7;
   public static final int indexS1 = 0;
   public static final int indexS2 = 0;
   public static final int indexS3 = 3;
   public static final int indexS4 = 1;
   public static final int indexS5 = 39;
   public static final int indexT = 8;
   public static final int indexT0 = 0;
   public static final int indexT1 = 1;
   public static final int indexT2 = 1;
   public static final int indexT3 = 4;
   public static final int indexT4 = 2;
   public static final int indexT5 = 40;
   public static final int indexU = 9;
   public static final int indexU0 = 1;
   public static final int indexU1 = 2;
   public static final int indexU3 = 5;
   public static final int indexU4 = 3;
   public static final int indexU5 = 41;
   public static final int indexV0 = 2;
   public static final int indexV2 = 0;
   public static final int indexV3 = 6;
   public static final int indexV4 = 4;
   public static final int indexV5 = 42;
   public static final int indexW0 = 3;
   public static final int indexW3 = 7;
   public static final int indexW4 = 5;
   /**
    * indexV5 is 42 and indexW5 is 45, so 43 and 44 are skipped. indexW5 to indexZ5 (45 to 48)
    * therefore sit three above a plain letter count.
    */
   public static final int indexW5 = 45;
   public static final int indexX0 = 4;
   public static final int indexX2 = 0;
   public static final int indexX3 = 8;
   public static final int indexX4 = 6;
   public static final int indexX5 = 46;
   public static final int indexY = 0;
   public static final int indexY0 = 5;
   public static final int indexY2 = 1;
   public static final int indexY3 = 9;
   public static final int indexY4 = 7;
   public static final int indexY5 = 47;
   public static final int indexZ = 1;
   public static final int indexZ0 = 6;
   public static final int indexZ4 = 8;
   public static final int indexZ5 = 48;
   public static final int indexLowerA0 = 2;
   public static final int indexLowerA1 = 7;
   public static final int indexLowerA3 = 0;
   public static final int indexLowerA5 = 9;
   /**
    * At 49 this is the largest position in the class and fits only an array of at least 50
    * entries. Here that is idsB, with 125 entries, and idsLowerE5, with exactly 50, where 49 is
    * the last slot.
    */
   public static final int indexLowerA6 = 49;
   public static final int indexLowerB0 = 3;
   public static final int indexLowerB1 = 8;
   public static final int indexLowerB3 = 1;
   public static final int indexLowerB4 = 0;
   public static final int indexLowerB5 = 10;
   public static final int indexLowerC0 = 4;
   public static final int indexLowerC1 = 9;
   public static final int indexLowerC4 = 1;
   /**
    * The lowercase suffix-5 run skips values as it climbs. indexLowerB5 is 10, indexLowerC5 is 12
    * and indexLowerD5 is 14, so 11 and 13 get no name in this run.
    */
   public static final int indexLowerC5 = 12;
   public static final int indexLowerC6 = 0;
   public static final int indexLowerD0 = 5;
   public static final int indexLowerD1 = 10;
   public static final int indexLowerD2 = 0;
   public static final int indexLowerD3 = 0;
   public static final int indexLowerD4 = 2;
   public static final int indexLowerD5 = 14;
   public static final int indexLowerD6 = 1;
   public static final int indexLowerE0 = 6;
   public static final int indexLowerE1 = 11;
   public static final int indexLowerE2 = 1;
   public static final int indexLowerE3 = 1;
   public static final int indexLowerE4 = 3;
   public static final int indexLowerE6 = 2;
   public static final int indexLowerF0 = 7;
   public static final int indexLowerF1 = 12;
   public static final int indexLowerF2 = 2;
   public static final int indexLowerF3 = 2;
   public static final int indexLowerF4 = 4;
   /**
    * The lowercase suffix-5 run restarts here at 0 and rises by one without gaps to 20 at
    * indexLowerZ5.
    */
   public static final int indexLowerF5 = 0;
   public static final int indexLowerG0 = 8;
   public static final int indexLowerG1 = 13;
   public static final int indexLowerG2 = 3;
   public static final int indexLowerG4 = 5;
   public static final int indexLowerG5 = 1;
   public static final int indexLowerH0 = 9;
   public static final int indexLowerH1 = 14;
   public static final int indexLowerH2 = 4;
   public static final int indexLowerH5 = 2;
   public static final int indexLowerI0 = 10;
   public static final int indexLowerI1 = 15;
   public static final int indexLowerI2 = 5;
   public static final int indexLowerI5 = 3;
   public static final int indexLowerJ0 = 11;
   public static final int indexLowerJ2 = 6;
   public static final int indexLowerJ5 = 4;
   public static final int indexLowerK0 = 12;
   public static final int indexLowerK1 = 0;
   public static final int indexLowerK2 = 7;
   public static final int indexLowerK3 = 0;
   public static final int indexLowerK5 = 5;
   public static final int indexLowerL = 0;
   public static final int indexLowerL0 = 13;
   public static final int indexLowerL1 = 1;
   public static final int indexLowerL2 = 8;
   public static final int indexLowerL3 = 1;
   public static final int indexLowerL5 = 6;
   public static final int indexLowerM = 1;
   public static final int indexLowerM0 = 14;
   public static final int indexLowerM2 = 9;
   public static final int indexLowerM3 = 2;
   public static final int indexLowerM5 = 7;
   public static final int indexLowerN = 2;
   public static final int indexLowerN0 = 15;
   public static final int indexLowerN2 = 10;
   public static final int indexLowerN3 = 3;
   public static final int indexLowerN4 = 0;
   public static final int indexLowerN5 = 8;
   public static final int indexLowerO = 3;
   public static final int indexLowerO0 = 16;
   public static final int indexLowerO2 = 11;
   public static final int indexLowerO3 = 4;
   public static final int indexLowerO4 = 1;
   public static final int indexLowerO5 = 9;
   public static final int indexLowerP = 4;
   public static final int indexLowerP0 = 17;
   public static final int indexLowerP2 = 12;
   public static final int indexLowerP3 = 5;
   public static final int indexLowerP4 = 2;
   public static final int indexLowerP5 = 10;
   public static final int indexLowerQ = 5;
   public static final int indexLowerQ0 = 18;
   public static final int indexLowerQ2 = 13;
   public static final int indexLowerQ3 = 6;
   public static final int indexLowerQ5 = 11;
   public static final int indexLowerR = 6;
   public static final int indexLowerR0 = 19;
   public static final int indexLowerR2 = 14;
   public static final int indexLowerR3 = 7;
   public static final int indexLowerR4 = 0;
   public static final int indexLowerR5 = 12;
   public static final int indexLowerS = 7;
   public static final int indexLowerS0 = 20;
   public static final int indexLowerS2 = 15;
   public static final int indexLowerS3 = 8;
   public static final int indexLowerS4 = 1;
   public static final int indexLowerS5 = 13;
   public static final int indexLowerT0 = 21;
   public static final int indexLowerT1 = 0;
   /**
    * indexLowerS2 is 15 and indexLowerT2 is 18, so 16 and 17 are skipped. The run then drops back
    * to 1 at indexLowerX2.
    */
   public static final int indexLowerT2 = 18;
   public static final int indexLowerT3 = 9;
   public static final int indexLowerT4 = 2;
   public static final int indexLowerT5 = 14;
   public static final int indexLowerU0 = 22;
   public static final int indexLowerU1 = 1;
   public static final int indexLowerU2 = 19;
   public static final int indexLowerU3 = 10;
   public static final int indexLowerU4 = 3;
   public static final int indexLowerU5 = 15;
   public static final int indexLowerV = 0;
   public static final int indexLowerV0 = 23;
   public static final int indexLowerV3 = 11;
   public static final int indexLowerV4 = 4;
   public static final int indexLowerV5 = 16;
   public static final int indexLowerW = 1;
   public static final int indexLowerW0 = 24;
   public static final int indexLowerW1 = 0;
   public static final int indexLowerW3 = 12;
   public static final int indexLowerW4 = 5;
   public static final int indexLowerW5 = 17;
   public static final int indexLowerX0 = 25;
   public static final int indexLowerX1 = 1;
   public static final int indexLowerX2 = 1;
   public static final int indexLowerX3 = 13;
   public static final int indexLowerX4 = 6;
   public static final int indexLowerX5 = 18;
   public static final int indexLowerY0 = 26;
   public static final int indexLowerY1 = 2;
   public static final int indexLowerY2 = 2;
   public static final int indexLowerY3 = 14;
   public static final int indexLowerY4 = 7;
   public static final int indexLowerY5 = 19;
   public static final int indexLowerZ0 = 27;
   public static final int indexLowerZ1 = 3;
   public static final int indexLowerZ2 = 3;
   public static final int indexLowerZ3 = 15;
   public static final int indexLowerZ4 = 8;
   public static final int indexLowerZ5 = 20;
   /**
    * Holds 29 entries, so its positions run from 0 to 28. Six values sit on each row, giving rows
    * of 6, 6, 6, 6 and 5; position 28 is the last value of the fifth row. Positions 3 to 8 hold
    * the same consecutive block that idsLowerF6 holds at positions 5 to 10.
    */
   public static final int[] idsLowerA = new int[]{
      0x7F030038, 0x7F03003F, 0x7F030040, 0x7F0300BF, 0x7F0300C0, 0x7F0300C1,
      0x7F0300C2, 0x7F0300C3, 0x7F0300C4, 0x7F0300DE, 0x7F0300E7, 0x7F0300E8,
      0x7F0300FE, 0x7F03013B, 0x7F030141, 0x7F030147, 0x7F030148, 0x7F03014A,
      0x7F030156, 0x7F03016F, 0x7F0301DE, 0x7F030201, 0x7F030214, 0x7F030218,
      0x7F030219, 0x7F03025A, 0x7F03025D, 0x7F0302A5, 0x7F0302AF
   };
   /**
    * Holds a single value, so 0 is its only valid position. The same value is also position 0 of
    * idsLowerP1 and idsY1.
    */
   public static final int[] idsLowerB = new int[]{
   	   0x010100B3
   };
   /**
    * Holds a single value, which is also position 0 of idsW.
    */
   public static final int[] idsLowerC = new int[]{
   	   0x0101013F
   };
   /**
    * Has length 0, so any index throws ArrayIndexOutOfBoundsException and a loop over it runs zero
    * times.
    */
   public static final int[] idsLowerD = new int[]{
   	    
   };
   /**
    * Five of its six values also appear in idsLowerA, but at other positions. For example,
    * 0x7F03013B is position 3 here and position 13 there, so a position cannot be carried from one
    * array to another even when they share values.
    */
   public static final int[] idsLowerE = new int[]{
	   	0x7F030038,
	   	0x7F03003F,
	   	0x7F03009E,
	   	0x7F03013B,
	   	0x7F03025D,
	   	0x7F0302AF
   };
   public static final int[] idsLowerF = new int[]{
	   	0x7F030111,
	   	0x7F030157
   };
   /**
    * Holds eight entries, positions 0 to 7. Its first value is also position 1 of idsLowerM4.
    */
   public static final int[] idsLowerG = new int[]{
	   	0x010100F2,
	   	0x7F03006A,
	   	0x7F03006B,
	   	0x7F0301D3,
	   	0x7F0301D4,
	   	0x7F0301FE,
	   	0x7F03023A,
	   	0x7F03023C
   };
   /**
    * Holds the same six values, in the same order, as idsLowerI4. Each initializer creates its own
    * array object, so a write into one is not seen through the other.
    */
   public static final int[] idsLowerH = new int[]{
	   	0x0101011C,
	   	0x01010194,
	   	0x01010195,
	   	0x01010196,
	   	0x0101030C,
	   	0x0101030D
   };
   public static final int[] idsLowerI = new int[]{
	   	0x010100D0,
	   	0x01010199
   };
   /**
    * 0x01010199 is position 0 here, position 1 in idsLowerI, and the only entry of idsLowerJ4.
    */
   public static final int[] idsLowerJ = new int[]{
	   	0x01010199,
	   	0x01010449,
	   	0x0101044A,
	   	0x0101044B
   };
   public static final int[] idsLowerK = new int[]{
	   	0x010100D4,
	   	0x0101048F,
	   	0x01010540,
	   	0x7F0300FE,
	   	0x7F030112,
	   	0x7F0301CB,
	   	0x7F0301CC,
	   	0x7F030254
   };
   /**
    * The four values are not consecutive. 0x7F030250 is absent, so position 2 holds 0x7F030251,
    * not the first value plus 2.
    */
   public static final int[] idsLowerT = new int[]{
	   	0x7F03024E,
	   	0x7F03024F,
	   	0x7F030251,
	   	0x7F030252
   };
   public static final int[] idsLowerU = new int[]{
	   	0x7F0301C8,
	   	0x7F0301C9
   };
   public static final int[] idsLowerX = new int[]{
	   	0x01010119,
	   	0x7F030246,
	   	0x7F0302A3,
	   	0x7F0302A4
   };
   public static final int[] idsLowerY = new int[]{
	   	0x01010142,
	   	0x7F0302A0,
	   	0x7F0302A1,
	   	0x7F0302A2
   };
   /**
    * Its position-0 value also leads idsA, idsX, idsLowerC3 and idsLowerB6, but the entries that
    * follow it differ in each.
    */
   public static final int[] idsLowerZ = new int[]{
	   	0x01010034,
	   	0x0101016D,
	   	0x0101016E,
	   	0x0101016F,
	   	0x01010170,
	   	0x01010392,
	   	0x01010393
   };
   /**
    * Holds 21 entries, positions 0 to 20. The last four values of idsQ4 all appear here too, at
    * positions 15, 16, 19 and 20.
    */
   public static final int[] idsA = new int[]{
	   	0x01010034,
	   	0x7F030032,
	   	0x7F030033,
	   	0x7F030034,
	   	0x7F030035,
	   	0x7F030036,
	   	0x7F0300EF,
	   	0x7F0300F0,
	   	0x7F0300F1,
	   	0x7F0300F2,
	   	0x7F0300F4,
	   	0x7F0300F5,
	   	0x7F0300F6,
	   	0x7F0300F7,
	   	0x7F030128,
	   	0x7F03012D,
	   	0x7F030135,
	   	0x7F030182,
	   	0x7F0301CD,
	   	0x7F03027D,
	   	0x7F030298
   };
   /**
    * The largest array, with 125 entries at positions 0 to 124. Positions 2 to 14 hold 0x7F030000
    * to 0x7F03000C in step. 0x7F03000D is then absent, so position 15 holds 0x7F03000E, and
    * working out a position from the offset of a value goes wrong past that point. Inserting a
    * value in the middle would shift every later position by one.
    */
   public static final int[] idsB = new int[]{
	   	0x01010057,
	   	0x010100AE,
	   	0x7F030000,
	   	0x7F030001,
	   	0x7F030002,
	   	0x7F030003,
	   	0x7F030004,
	   	0x7F030005,
	   	0x7F030006,
	   	0x7F030007,
	   	0x7F030008,
	   	0x7F030009,
	   	0x7F03000A,
	   	0x7F03000B,
	   	0x7F03000C,
	   	0x7F03000E,
	   	0x7F03000F,
	   	0x7F030010,
	   	0x7F030011,
	   	0x7F030012,
	   	0x7F030013,
	   	0x7F030014,
	   	0x7F030015,
	   	0x7F030016,
	   	0x7F030017,
	   	0x7F030018,
	   	0x7F030019,
	   	0x7F03001A,
	   	0x7F03001B,
	   	0x7F03001C,
	   	0x7F03001D,
	   	0x7F03001E,
	   	0x7F030023,
	   	0x7F030024,
	   	0x7F030025,
	   	0x7F030026,
	   	0x7F030027,
	   	0x7F030031,
	   	0x7F030054,
	   	0x7F030063,
	   	0x7F030064,
	   	0x7F030065,
	   	0x7F030066,
	   	0x7F030067,
	   	0x7F03006D,
	   	0x7F03006E,
	   	0x7F03007A,
	   	0x7F030081,
	   	0x7F0300A4,
	   	0x7F0300A5,
	   	0x7F0300A6,
	   	0x7F0300A7,
	   	0x7F0300A8,
	   	0x7F0300A9,
	   	0x7F0300AA,
	   	0x7F0300B1,
	   	0x7F0300B2,
	   	0x7F0300B9,
	   	0x7F0300CB,
	   	0x7F0300E4,
	   	0x7F0300E5,
	   	0x7F0300E6,
	   	0x7F0300EC,
	   	0x7F0300EE,
	   	0x7F0300F9,
	   	0x7F0300FA,
	   	0x7F0300FB,
	   	0x7F0300FC,
	   	0x7F0300FD,
	   	0x7F030147,
	   	0x7F030155,
	   	0x7F0301CF,
	   	0x7F0301D0,
	   	0x7F0301D1,
	   	0x7F0301D2,
	   	0x7F0301D5,
	   	0x7F0301D6,
	   	0x7F0301D7,
	   	0x7F0301D8,
	   	0x7F0301D9,
	   	0x7F0301DA,
	   	0x7F0301DB,
	   	0x7F0301DC,
	   	0x7F0301DD,
	   	0x7F03020A,
	   	0x7F03020B,
	   	0x7F03020C,
	   	0x7F030213,
	   	0x7F030215,
	   	0x7F03021C,
	   	0x7F03021E,
	   	0x7F03021F,
	   	0x7F030220,
	   	0x7F03022A,
	   	0x7F03022B,
	   	0x7F03022C,
	   	0x7F03022D,
	   	0x7F030243,
	   	0x7F030244,
	   	0x7F030261,
	   	0x7F030288,
	   	0x7F03028A,
	   	0x7F03028B,
	   	0x7F03028C,
	   	0x7F03028E,
	   	0x7F03028F,
	   	0x7F030290,
	   	0x7F030291,
	   	0x7F030294,
	   	0x7F030295,
	   	0x7F0302B1,
	   	0x7F0302B2,
	   	0x7F0302B3,
	   	0x7F0302B4,
	   	0x7F0302BC,
	   	0x7F0302BE,
	   	0x7F0302BF,
	   	0x7F0302C0,
	   	0x7F0302C1,
	   	0x7F0302C2,
	   	0x7F0302C3,
	   	0x7F0302C4,
	   	0x7F0302C5,
	   	0x7F0302C6,
	   	0x7F0302C7
   };
   /**
    * Holds five entries, positions 0 to 4.
    */
   public static final int[] idsC = new int[]{
	   	0x7F030039,
	   	0x7F030043,
	   	0x7F030045,
	   	0x7F0301F6,
	   	0x7F030203
   };
   /**
    * 0x7F030041 appears in idsI, idsJ, idsK, idsLowerV1, idsLowerC2 and idsLowerH6. It is position
    * 0 in idsI and idsJ, but position 1 in idsK, because 0x01010440 sorts ahead of it there.
    */
   public static final int[] idsI = new int[]{
	   	0x7F030041,
	   	0x7F0300FE,
	   	0x7F03011C,
	   	0x7F03011D,
	   	0x7F03011E,
	   	0x7F03011F,
	   	0x7F030120,
	   	0x7F030142
   };
   /**
    * Holds twelve entries, positions 0 to 11. The first two match the first two of idsI.
    */
   public static final int[] idsJ = new int[]{
	   	0x7F030041,
	   	0x7F0300FE,
	   	0x7F030167,
	   	0x7F03016A,
	   	0x7F03016C,
	   	0x7F03016D,
	   	0x7F030170,
	   	0x7F03017C,
	   	0x7F03017D,
	   	0x7F03017E,
	   	0x7F030181,
	   	0x7F0301FA
   };
   /**
    * Holds eleven entries, positions 0 to 10. The last two form the pair that makes up idsW2Upper.
    */
   public static final int[] idsK = new int[]{
	   	0x01010440,
	   	0x7F030041,
	   	0x7F03004B,
	   	0x7F03004C,
	   	0x7F03004D,
	   	0x7F03004E,
	   	0x7F030050,
	   	0x7F030051,
	   	0x7F030052,
	   	0x7F03022E,
	   	0x7F030231
   };
   public static final int[] idsV = new int[]{
	   	0x7F03002A
   };
   /**
    * Holds thirteen entries, positions 0 to 12. Positions 8 to 12 are the consecutive values
    * 0x7F0300C5 to 0x7F0300C9.
    */
   public static final int[] idsW = new int[]{
	   	0x0101013F,
	   	0x01010140,
	   	0x7F030071,
	   	0x7F030072,
	   	0x7F030073,
	   	0x7F030075,
	   	0x7F030076,
	   	0x7F030077,
	   	0x7F0300C5,
	   	0x7F0300C6,
	   	0x7F0300C7,
	   	0x7F0300C8,
	   	0x7F0300C9
   };
   /**
    * Holds 40 entries, positions 0 to 39. Any position from 40 up fits only idsB or idsLowerE5.
    */
   public static final int[] idsX = new int[]{
	   	0x01010034,
	   	0x01010098,
	   	0x010100AB,
	   	0x0101011F,
	   	0x0101014F,
	   	0x010101E5,
	   	0x7F03007D,
	   	0x7F03007E,
	   	0x7F030080,
	   	0x7F030082,
	   	0x7F030083,
	   	0x7F030084,
	   	0x7F030086,
	   	0x7F030087,
	   	0x7F030088,
	   	0x7F030089,
	   	0x7F03008A,
	   	0x7F03008B,
	   	0x7F03008C,
	   	0x7F030091,
	   	0x7F030092,
	   	0x7F030093,
	   	0x7F030095,
	   	0x7F030097,
	   	0x7F030098,
	   	0x7F030099,
	   	0x7F03009A,
	   	0x7F03009B,
	   	0x7F03009C,
	   	0x7F03009D,
	   	0x7F03010A,
	   	0x7F030140,
	   	0x7F03014B,
	   	0x7F03014F,
	   	0x7F030223,
	   	0x7F03022E,
	   	0x7F030231,
	   	0x7F030238,
	   	0x7F030296,
	   	0x7F030299
   };
   /**
    * Holds six entries. Its last value is also the last value of idsV2.
    */
   public static final int[] idsL0 = new int[]{
	   	0x7F03007C,
	   	0x7F03008D,
	   	0x7F03008E,
	   	0x7F03008F,
	   	0x7F03023D,
	   	0x7F03023E
   };
   /**
    * Holds sixteen entries, positions 0 to 15. Positions 3 to 9 are the seven consecutive values
    * 0x7F030113 to 0x7F030119.
    */
   public static final int[] idsS0 = new int[]{
	   	0x7F0300A1,
	   	0x7F0300A2,
	   	0x7F0300CA,
	   	0x7F030113,
	   	0x7F030114,
	   	0x7F030115,
	   	0x7F030116,
	   	0x7F030117,
	   	0x7F030118,
	   	0x7F030119,
	   	0x7F030225,
	   	0x7F030227,
	   	0x7F030255,
	   	0x7F0302A5,
	   	0x7F0302A6,
	   	0x7F0302B0
   };
   public static final int[] idsLowerJ1 = new int[]{
	   	0x7F030189,
	   	0x7F03018A
   };
   /**
    * Its first value, 0x010101A5, is also position 0 of idsW1.
    */
   public static final int[] idsLowerM1 = new int[]{
	   	0x010101A5,
	   	0x0101031F,
	   	0x7F03002B
   };
   public static final int[] idsLowerN1 = new int[]{
	   	0x01010107,
	   	0x7F030068,
	   	0x7F03006F,
	   	0x7F030070
   };
   public static final int[] idsLowerO1 = new int[]{
	   	0x7F030180,
	   	0x7F030253
   };
   public static final int[] idsLowerP1 = new int[]{
	   	0x010100B3,
	   	0x7F030186,
	   	0x7F030187,
	   	0x7F030188,
	   	0x7F0301B4,
	   	0x7F0301C0,
	   	0x7F0301C1
   };
   public static final int[] idsLowerQ1 = new int[]{
	   	0x7F03002F,
	   	0x7F030030,
	   	0x7F030046,
	   	0x7F0300A3,
	   	0x7F0300F3,
	   	0x7F030138,
	   	0x7F030242,
	   	0x7F03029C
   };
   public static final int[] idsLowerR1 = new int[]{
	   	0x7F0300FE,
	   	0x7F03011A,
	   	0x7F030140,
	   	0x7F030238,
	   	0x7F03023B
   };
   public static final int[] idsLowerS1 = new int[]{
	   	0x7F030049,
	   	0x7F03004A
   };
   /**
    * Holds sixteen entries, positions 0 to 15. Like idsX, it ends its 0x7F0302… values with
    * 0x7F030223, 0x7F03022E, 0x7F030231 and 0x7F030238 in that order.
    */
   public static final int[] idsLowerV1 = new int[]{
	   	0x7F030041,
	   	0x7F030042,
	   	0x7F030053,
	   	0x7F0300FE,
	   	0x7F03010A,
	   	0x7F030121,
	   	0x7F030122,
	   	0x7F030140,
	   	0x7F030149,
	   	0x7F0301F7,
	   	0x7F030217,
	   	0x7F030223,
	   	0x7F03022E,
	   	0x7F030231,
	   	0x7F030238,
	   	0x7F0302BA
   };
   /**
    * Its only value equals position 0 of idsLowerS1.
    */
   public static final int[] idsK1 = new int[]{
	   	0x7F030049
   };
   public static final int[] idsM1 = new int[]{
	   	0x7F030178,
	   	0x7F0301CE
   };
   public static final int[] idsP1 = new int[]{
	   	0x7F03012E,
	   	0x7F03012F,
	   	0x7F030130,
	   	0x7F030131,
	   	0x7F030132,
	   	0x7F030133
   };
   /**
    * Holds ten entries, positions 0 to 9. Positions 6 and 7 match two of the values that idsA and
    * idsQ4 also hold.
    */
   public static final int[] idsQ1 = new int[]{
	   	0x01010532,
	   	0x01010533,
	   	0x0101053F,
	   	0x0101056F,
	   	0x01010570,
	   	0x7F03012C,
	   	0x7F030134,
	   	0x7F030135,
	   	0x7F030136,
	   	0x7F0302B9
   };
   public static final int[] idsR1 = new int[]{
	   	0x01010109,
	   	0x01010200,
	   	0x7F030137
   };
   /**
    * Holds twelve entries, positions 0 to 11. All of them share the 0x0101 prefix.
    */
   public static final int[] idsV1 = new int[]{
	   	0x0101019D,
	   	0x0101019E,
	   	0x010101A1,
	   	0x010101A2,
	   	0x010101A3,
	   	0x010101A4,
	   	0x01010201,
	   	0x0101020B,
	   	0x01010510,
	   	0x01010511,
	   	0x01010512,
	   	0x01010513
   };
   public static final int[] idsW1 = new int[]{
	   	0x010101A5,
	   	0x01010514
   };
   public static final int[] idsX1 = new int[]{
	   	0x010100AF,
	   	0x010100C4,
	   	0x01010126,
	   	0x01010127,
	   	0x01010128,
	   	0x7F0300E8,
	   	0x7F0300ED,
	   	0x7F0301F9,
	   	0x7F030237
   };
   public static final int[] idsY1 = new int[]{
	   	0x010100B3,
	   	0x010100F4,
	   	0x010100F5,
	   	0x01010181
   };
   public static final int[] idsZ1 = new int[]{
	   	0x010102AC,
	   	0x010102AD
   };
   /**
    * The four values are consecutive, so position i holds 0x7F03003A plus i for i from 0 to 3.
    */
   public static final int[] idsLowerA2 = new int[]{
	   	0x7F03003A,
	   	0x7F03003B,
	   	0x7F03003C,
	   	0x7F03003D
   };
   /**
    * The five values are consecutive, so position i holds 0x7F0301E0 plus i. For example, position
    * 4 holds 0x7F0301E4.
    */
   public static final int[] idsLowerB2 = new int[]{
	   	0x7F0301E0,
	   	0x7F0301E1,
	   	0x7F0301E2,
	   	0x7F0301E3,
	   	0x7F0301E4
   };
   /**
    * Holds twenty entries, positions 0 to 19. Its first four values match the first four of idsF2.
    */
   public static final int[] idsLowerC2 = new int[]{
	   	0x010101B7,
	   	0x010101B8,
	   	0x010101B9,
	   	0x010101BA,
	   	0x010101E5,
	   	0x7F030041,
	   	0x7F030042,
	   	0x7F0300D2,
	   	0x7F0300FE,
	   	0x7F03014A,
	   	0x7F03014C,
	   	0x7F03014D,
	   	0x7F03014E,
	   	0x7F030150,
	   	0x7F030151,
	   	0x7F030223,
	   	0x7F03022E,
	   	0x7F030231,
	   	0x7F030256,
	   	0x7F030257
   };
   /**
    * Its second value matches the last value of idsL0.
    */
   public static final int[] idsV2 = new int[]{
	   	0x7F03007B,
	   	0x7F03023E
   };
   public static final int[] idsW2 = new int[]{
	   	0x0101020D,
	   	0x7F0300DF,
	   	0x7F0300E0,
	   	0x7F0300E1,
	   	0x7F0300E2,
	   	0x7F03021D,
	   	0x7F0302C8,
	   	0x7F0302C9,
	   	0x7F0302CA
   };
   public static final int[] idsF2 = new int[]{
	   	0x010101B7,
	   	0x010101B8,
	   	0x010101B9,
	   	0x010101BA,
	   	0x7F030168,
	   	0x7F030171,
	   	0x7F030172,
	   	0x7F030179,
	   	0x7F03017A,
	   	0x7F03017E
   };
   public static final int[] idsQ2 = new int[]{
	   	0x010101E5,
	   	0x7F030074,
	   	0x7F03007D,
	   	0x7F03007F,
	   	0x7F030223,
	   	0x7F03022E,
	   	0x7F030231,
	   	0x7F030250,
	   	0x7F030256,
	   	0x7F030257
   };
   /**
    * Its second value is the only entry of idsU2 and of idsLowerL4.
    */
   public static final int[] idsR2 = new int[]{
	   	0x7F03006F,
	   	0x7F0302BB
   };
   /**
    * Holds the same content as idsLowerL4, but it is a separate array object.
    */
   public static final int[] idsU2 = new int[]{
	   	0x7F0302BB
   };
   /**
    * This pair also appears side by side and in this order in idsK, idsX, idsLowerV1, idsLowerC2,
    * idsQ2 and idsLowerE5, though at a different position in each.
    */
   public static final int[] idsW2Upper = new int[]{
	   	0x7F03022E,
	   	0x7F030231
   };
   public static final int[] idsZ2 = new int[]{
	   	0x0101057F,
	   	0x7F0301CD
   };
   /**
    * Holds the values of idsZ2 with 0x01010034 in front, so each value sits one position later
    * here. 0x7F0301CD is position 1 in idsZ2 and position 2 in idsLowerC3.
    */
   public static final int[] idsLowerC3 = new int[]{
	   	0x01010034,
	   	0x0101057F,
	   	0x7F0301CD
   };
   public static final int[] idsLowerG3 = new int[]{
	   	0x0101000E,
	   	0x010100D0,
	   	0x01010194,
	   	0x010101DE,
	   	0x010101DF,
	   	0x010101E0
   };
   /**
    * Holds 23 entries, positions 0 to 22. It includes 0x7F03000D, the value that idsB skips.
    */
   public static final int[] idsLowerH3 = new int[]{
	   	0x01010002,
	   	0x0101000E,
	   	0x010100D0,
	   	0x01010106,
	   	0x01010194,
	   	0x010101DE,
	   	0x010101DF,
	   	0x010101E1,
	   	0x010101E2,
	   	0x010101E3,
	   	0x010101E4,
	   	0x010101E5,
	   	0x0101026F,
	   	0x7F03000D,
	   	0x7F03001F,
	   	0x7F030021,
	   	0x7F03002C,
	   	0x7F0300BE,
	   	0x7F030150,
	   	0x7F030151,
	   	0x7F030204,
	   	0x7F030233,
	   	0x7F0302B5
   };
   public static final int[] idsLowerI3 = new int[]{
	   	0x010100AE,
	   	0x0101012C,
	   	0x0101012D,
	   	0x0101012E,
	   	0x0101012F,
	   	0x01010130,
	   	0x01010131,
	   	0x7F030216,
	   	0x7F030258
   };
   /**
    * Holds 21 entries, positions 0 to 20.
    */
   public static final int[] idsLowerJ3 = new int[]{
	   	0x010100D4,
	   	0x010100DD,
	   	0x0101011F,
	   	0x7F0300FE,
	   	0x7F03013A,
	   	0x7F030167,
	   	0x7F030169,
	   	0x7F03016B,
	   	0x7F03016C,
	   	0x7F03016D,
	   	0x7F03016E,
	   	0x7F030171,
	   	0x7F030172,
	   	0x7F030173,
	   	0x7F030174,
	   	0x7F030175,
	   	0x7F030176,
	   	0x7F030177,
	   	0x7F03017B,
	   	0x7F03017E,
	   	0x7F0301FA
   };
   public static final int[] idsF3 = new int[]{
	   	0x01010176,
	   	0x010102C9,
	   	0x7F030205
   };
   public static final int[] idsG3 = new int[]{
	   	0x7F03024D
   };
   public static final int[] idsH3 = new int[]{
	   	0x7F030206,
	   	0x7F030209
   };
   public static final int[] idsI3 = new int[]{
	   	0x010100C4,
	   	0x010100EB,
	   	0x010100F1,
	   	0x7F030123,
	   	0x7F030124,
	   	0x7F030125,
	   	0x7F030126,
	   	0x7F030127,
	   	0x7F030184,
	   	0x7F030222,
	   	0x7F030241,
	   	0x7F030247
   };
   public static final int[] idsJ3 = new int[]{
	   	0x7F030158
   };
   public static final int[] idsL3 = new int[]{
	   	0x7F03004F
   };
   /**
    * Holds seventeen entries, positions 0 to 16.
    */
   public static final int[] idsN3 = new int[]{
	   	0x010100DA,
	   	0x0101011F,
	   	0x01010220,
	   	0x01010264,
	   	0x7F030097,
	   	0x7F0300BA,
	   	0x7F0300E3,
	   	0x7F030139,
	   	0x7F030152,
	   	0x7F030183,
	   	0x7F03021A,
	   	0x7F03021B,
	   	0x7F030228,
	   	0x7F030229,
	   	0x7F030259,
	   	0x7F03025E,
	   	0x7F0302BD
   };
   /**
    * Positions 0 to 4 hold 0x7F0300CD to 0x7F0300D1. 0x7F0300D2 is skipped, so position 5 holds
    * 0x7F0300D3 and the later positions stay one above a plain offset.
    */
   public static final int[] idsO3 = new int[]{
	   	0x7F0300CD,
	   	0x7F0300CE,
	   	0x7F0300CF,
	   	0x7F0300D0,
	   	0x7F0300D1,
	   	0x7F0300D3,
	   	0x7F0300D4,
	   	0x7F0300D5,
	   	0x7F0300D6,
	   	0x7F0300D7
   };
   public static final int[] idsZ3 = new int[]{
	   	0x7F03023F,
	   	0x7F030240
   };
   /**
    * Holds six entries, positions 0 to 5.
    */
   public static final int[] idsLowerA4 = new int[]{
	   	0x0101011F,
	   	0x7F030020,
	   	0x7F03002D,
	   	0x7F03003E,
	   	0x7F0300FE,
	   	0x7F0301F4
   };
   public static final int[] idsLowerH4 = new int[]{
	   	0x010100B2,
	   	0x01010176,
	   	0x0101017B,
	   	0x01010262,
	   	0x7F030214
   };
   public static final int[] idsLowerI4 = new int[]{
	   	0x0101011C,
	   	0x01010194,
	   	0x01010195,
	   	0x01010196,
	   	0x0101030C,
	   	0x0101030D
   };
   /**
    * Its single value also appears in idsLowerI and idsLowerJ.
    */
   public static final int[] idsLowerJ4 = new int[]{
	   	0x01010199
   };
   /**
    * Holds fourteen entries, positions 0 to 13.
    */
   public static final int[] idsLowerK4 = new int[]{
	   	0x01010124,
	   	0x01010125,
	   	0x01010142,
	   	0x7F030239,
	   	0x7F030245,
	   	0x7F03025F,
	   	0x7F030260,
	   	0x7F030262,
	   	0x7F03029D,
	   	0x7F03029E,
	   	0x7F03029F,
	   	0x7F0302B6,
	   	0x7F0302B7,
	   	0x7F0302B8
   };
   public static final int[] idsLowerL4 = new int[]{
	   	0x7F0302BB
   };
   public static final int[] idsLowerM4 = new int[]{
	   	0x01010002,
	   	0x010100F2,
	   	0x0101014F
   };
   /**
    * Holds 25 entries. Positions 0 to 21 hold 0x7F030263 to 0x7F030278 in step. 0x7F030279 is
    * absent, so position 22 holds 0x7F03027A, where the first value plus 22 would give 0x7F030279.
    */
   public static final int[] idsLowerQ4 = new int[]{
	   	0x7F030263,
	   	0x7F030264,
	   	0x7F030265,
	   	0x7F030266,
	   	0x7F030267,
	   	0x7F030268,
	   	0x7F030269,
	   	0x7F03026A,
	   	0x7F03026B,
	   	0x7F03026C,
	   	0x7F03026D,
	   	0x7F03026E,
	   	0x7F03026F,
	   	0x7F030270,
	   	0x7F030271,
	   	0x7F030272,
	   	0x7F030273,
	   	0x7F030274,
	   	0x7F030275,
	   	0x7F030276,
	   	0x7F030277,
	   	0x7F030278,
	   	0x7F03027A,
	   	0x7F03027B,
	   	0x7F03027C
   };
   /**
    * Holds sixteen entries, positions 0 to 15. Its last four values also appear in idsA.
    */
   public static final int[] idsQ4 = new int[]{
	   	0x01010095,
	   	0x01010096,
	   	0x01010097,
	   	0x01010098,
	   	0x0101009A,
	   	0x0101009B,
	   	0x01010161,
	   	0x01010162,
	   	0x01010163,
	   	0x01010164,
	   	0x010103AC,
	   	0x01010585,
	   	0x7F03012D,
	   	0x7F030135,
	   	0x7F03027D,
	   	0x7F030298
   };
   /**
    * Holds 50 entries, positions 0 to 49, so position 49, the largest in the class, lands on its
    * last value, 0x7F03024C.
    */
   public static final int[] idsLowerE5 = new int[]{
	   	0x0101009A,
	   	0x01010150,
	   	0x7F030059,
	   	0x7F03005A,
	   	0x7F03005B,
	   	0x7F03005C,
	   	0x7F03005D,
	   	0x7F03005E,
	   	0x7F03005F,
	   	0x7F030060,
	   	0x7F030061,
	   	0x7F030062,
	   	0x7F0300D8,
	   	0x7F0300D9,
	   	0x7F0300DA,
	   	0x7F0300DB,
	   	0x7F0300DC,
	   	0x7F0300DD,
	   	0x7F030102,
	   	0x7F030103,
	   	0x7F030104,
	   	0x7F030105,
	   	0x7F030106,
	   	0x7F030107,
	   	0x7F03010B,
	   	0x7F03010C,
	   	0x7F03010D,
	   	0x7F03010E,
	   	0x7F03010F,
	   	0x7F030110,
	   	0x7F03013C,
	   	0x7F03013D,
	   	0x7F03013E,
	   	0x7F03013F,
	   	0x7F030143,
	   	0x7F030144,
	   	0x7F030145,
	   	0x7F030146,
	   	0x7F03020D,
	   	0x7F03020E,
	   	0x7F03020F,
	   	0x7F030210,
	   	0x7F030211,
	   	0x7F03022E,
	   	0x7F030231,
	   	0x7F030248,
	   	0x7F030249,
	   	0x7F03024A,
	   	0x7F03024B,
	   	0x7F03024C
   };
   public static final int[] idsLowerB6 = new int[]{
	   	0x01010034,
	   	0x7F030108,
	   	0x7F030109
   };
   /**
    * Holds 30 entries, positions 0 to 29.
    */
   public static final int[] idsLowerF6 = new int[]{
	   	0x010100AF,
	   	0x01010140,
	   	0x7F030069,
	   	0x7F03009F,
	   	0x7F0300A0,
	   	0x7F0300BF,
	   	0x7F0300C0,
	   	0x7F0300C1,
	   	0x7F0300C2,
	   	0x7F0300C3,
	   	0x7F0300C4,
	   	0x7F0301DE,
	   	0x7F0301DF,
	   	0x7F0301F5,
	   	0x7F0301FA,
	   	0x7F0301FF,
	   	0x7F030200,
	   	0x7F030214,
	   	0x7F03025A,
	   	0x7F03025B,
	   	0x7F03025C,
	   	0x7F0302A5,
	   	0x7F0302A7,
	   	0x7F0302A8,
	   	0x7F0302A9,
	   	0x7F0302AA,
	   	0x7F0302AB,
	   	0x7F0302AC,
	   	0x7F0302AD,
	   	0x7F0302AE
   };
   /**
    * Holds five entries, positions 0 to 4.
    */
   public static final int[] idsLowerG6 = new int[]{
	   	0x01010000,
	   	0x010100DA,
	   	0x7F030207,
	   	0x7F030208,
	   	0x7F03029A
   };
   public static final int[] idsLowerH6 = new int[]{
	   	0x010100D4,
	   	0x7F030041,
	   	0x7F030042
   };
   public static final int[] idsLowerI6 = new int[]{
	   	0x010100C4
   };
   /**
    * Holds three entries, positions 0 to 2.
    */
   public static final int[] idsLowerJ6 = new int[]{
	   	0x010100D0,
	   	0x010100F2,
	   	0x010100F3
   };
   /** FlowLayout's attributes, from the declare-styleable in res/values/helpers4_attrs.xml. */
   public static final int[] flowLayout = com.telleria.circlehome.R.styleable.FlowLayout;
   /**
    * Both this field and the next take their values from R.styleable, following Android's
    * convention that a name of the form Array_attr gives that attribute's position inside the
    * Array styleable. They are read as flowLayout[flowLayoutLineSpacing]. The flowLayout field
    * above holds R.styleable.FlowLayout itself, not a copy, so both names refer to one array
    * object.
    */
   public static final int flowLayoutLineSpacing = com.telleria.circlehome.R.styleable.FlowLayout_lineSpacing;
   /**
    * This position is read into the same flowLayout array as the field above. It is valid only
    * while it stays below flowLayout.length.
    */
   public static final int flowLayoutItemSpacing = com.telleria.circlehome.R.styleable.FlowLayout_itemSpacing;
}
