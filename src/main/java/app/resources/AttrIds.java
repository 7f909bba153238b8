/*
 * Holds twenty-eight constant int arrays, each followed by int constants that give positions
 * within it, so an entry can be read as firstAttrs[firstAttrsIndex3] rather than by a bare number.
 * Every array lists its values in strictly ascending order with no repeats, and each index
 * constant equals the number in its own name and lies inside its array's bounds. There are no
 * methods or other state; arrays and constants are tied only by position, so any value added to or
 * removed from an array must be matched by renumbering that array's constants.
 */
package app.resources;

// Attribute id arrays, each followed by the indices of its entries.
public final class AttrIds
{
    /**
     * Twenty-nine values, so valid positions run 0 to 28; a value shared with another array need
     * not share its position, for example 2130968920 is at 13 here but at 3 in fourthAttrs.
     */
    public static final int[] firstAttrs = new int[]{
        2130968637, 2130968644, 2130968645, 2130968781, 2130968782, 2130968783, 2130968784, 2130968785,
        2130968786, 2130968813, 2130968833, 2130968834, 2130968855, 2130968920, 2130968926, 2130968934,
        2130968935, 2130968937, 2130968950, 2130968965, 2130969074, 2130969110, 2130969138, 2130969152,
        2130969153, 2130969237, 2130969240, 2130969322, 2130969332
    };

    /**
     * Only eighteen of the twenty-nine positions are named; 4, 5, 6, 8, 11, 16, 18, 19, 21, 23 and
     * 24 have no constant, and inserting a value before position 13 would shift firstAttrsIndex13
     * and every later constant by one.
     */
    public static final int
      firstAttrsIndex0 = 0,
      firstAttrsIndex1 = 1,
      firstAttrsIndex2 = 2,
      firstAttrsIndex3 = 3,
      firstAttrsIndex7 = 7,
      firstAttrsIndex9 = 9,
      firstAttrsIndex10 = 10,
      firstAttrsIndex12 = 12,
      firstAttrsIndex13 = 13,
      firstAttrsIndex14 = 14,
      firstAttrsIndex15 = 15,
      firstAttrsIndex17 = 17,
      firstAttrsIndex20 = 20,
      firstAttrsIndex22 = 22,
      firstAttrsIndex25 = 25,
      firstAttrsIndex26 = 26,
      firstAttrsIndex27 = 27,
      firstAttrsIndex28 = 28;

    /**
     * The single value here is also the first entry of fifteenthAttrs.
     */
    public static final int[] secondAttrs = new int[]{
        16842931
    };

    /**
     * The only valid position in secondAttrs.
     */
    public static final int
      secondAttrsIndex0 = 0;

    public static final int[] thirdAttrs = new int[]{
        16843071
    };

    /**
     * The only valid position in thirdAttrs; used on another array it would read that array's
     * first entry instead.
     */
    public static final int
      thirdAttrsIndex0 = 0;

    /**
     * Six values; 2130968637 and 2130968644 sit at 0 and 1 here as in firstAttrs, but 2130968920
     * does not, so index constants cannot be swapped between the two arrays.
     */
    public static final int[] fourthAttrs = new int[]{
        2130968637, 2130968644, 2130968746, 2130968920, 2130969240, 2130969332
    };

    /**
     * Position 1 has no constant; inserting a value at 1 would move 2130968746 to 2, so
     * fourthAttrsIndex2 and every later constant would need to grow by one.
     */
    public static final int
      fourthAttrsIndex0 = 0,
      fourthAttrsIndex2 = 2,
      fourthAttrsIndex3 = 3,
      fourthAttrsIndex4 = 4,
      fourthAttrsIndex5 = 5;

    /**
     * Its first value, 16842994, also appears at position 1 of twentyEighthAttrs.
     */
    public static final int[] fifthAttrs = new int[]{
        16842994, 2130968693, 2130968694, 2130969063, 2130969064, 2130969107, 2130969199, 2130969205
    };

    /**
     * All eight positions are named, so the array length is fifthAttrsIndex7 + 1.
     */
    public static final int
      fifthAttrsIndex0 = 0,
      fifthAttrsIndex1 = 1,
      fifthAttrsIndex2 = 2,
      fifthAttrsIndex3 = 3,
      fifthAttrsIndex4 = 4,
      fifthAttrsIndex5 = 5,
      fifthAttrsIndex6 = 6,
      fifthAttrsIndex7 = 7;

    public static final int[] sixthAttrs = new int[]{
        16843033, 2130969217, 2130969320, 2130969321
    };

    /**
     * Position 0 has no constant, so the first value of sixthAttrs has no named index.
     */
    public static final int
      sixthAttrsIndex1 = 1,
      sixthAttrsIndex2 = 2,
      sixthAttrsIndex3 = 3;

    /**
     * Its first value, 16843074, also appears at position 2 of twentyThirdAttrs.
     */
    public static final int[] seventhAttrs = new int[]{
        16843074, 2130969315, 2130969316, 2130969317
    };

    public static final int
      seventhAttrsIndex0 = 0,
      seventhAttrsIndex1 = 1,
      seventhAttrsIndex2 = 2,
      seventhAttrsIndex3 = 3;

    /**
     * Its first value, 16842804, is also the first entry of ninthAttrs.
     */
    public static final int[] eighthAttrs = new int[]{
        16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };

    public static final int
      eighthAttrsIndex0 = 0,
      eighthAttrsIndex1 = 1,
      eighthAttrsIndex2 = 2,
      eighthAttrsIndex3 = 3,
      eighthAttrsIndex4 = 4,
      eighthAttrsIndex5 = 5,
      eighthAttrsIndex6 = 6;

    /**
     * Twenty-one values, valid positions 0 to 20; the values at 15, 16, 19 and 20 also close
     * twentyFourthAttrs, where they sit at 12 to 15.
     */
    public static final int[] ninthAttrs = new int[]{
        16842804, 2130968631, 2130968632, 2130968633, 2130968634, 2130968635, 2130968838, 2130968839,
        2130968840, 2130968841, 2130968843, 2130968844, 2130968845, 2130968846, 2130968902, 2130968905,
        2130968913, 2130968985, 2130969057, 2130969280, 2130969307
    };

    /**
     * Positions 0, 15, 16, 19 and 20 have no constant, so the highest named position is 18
     * although the array reaches 20; ninthAttrsIndex18 is not the last entry.
     */
    public static final int
      ninthAttrsIndex1 = 1,
      ninthAttrsIndex2 = 2,
      ninthAttrsIndex3 = 3,
      ninthAttrsIndex4 = 4,
      ninthAttrsIndex5 = 5,
      ninthAttrsIndex6 = 6,
      ninthAttrsIndex7 = 7,
      ninthAttrsIndex8 = 8,
      ninthAttrsIndex9 = 9,
      ninthAttrsIndex10 = 10,
      ninthAttrsIndex11 = 11,
      ninthAttrsIndex12 = 12,
      ninthAttrsIndex13 = 13,
      ninthAttrsIndex14 = 14,
      ninthAttrsIndex17 = 17,
      ninthAttrsIndex18 = 18;

    /**
     * The largest array: 125 values, so valid positions run 0 to 124, with its two values under
     * 17000000 first.
     */
    public static final int[] tenthAttrs = new int[]{
        16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
        2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
        2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
        2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
        2130968610, 2130968614, 2130968615, 2130968616, 2130968617, 2130968630, 2130968670, 2130968686,
        2130968687, 2130968688, 2130968689, 2130968690, 2130968696, 2130968697, 2130968710, 2130968717,
        2130968752, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968765,
        2130968766, 2130968773, 2130968793, 2130968824, 2130968829, 2130968830, 2130968835, 2130968837,
        2130968848, 2130968849, 2130968851, 2130968852, 2130968854, 2130968934, 2130968949, 2130969059,
        2130969060, 2130969061, 2130969062, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069,
        2130969070, 2130969071, 2130969072, 2130969073, 2130969124, 2130969125, 2130969126, 2130969137,
        2130969139, 2130969157, 2130969159, 2130969160, 2130969161, 2130969181, 2130969184, 2130969186,
        2130969187, 2130969213, 2130969214, 2130969250, 2130969291, 2130969293, 2130969294, 2130969295,
        2130969297, 2130969298, 2130969299, 2130969300, 2130969303, 2130969304, 2130969334, 2130969335,
        2130969336, 2130969337, 2130969353, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360,
        2130969361, 2130969362, 2130969363, 2130969364, 2130969365
    };

    /**
     * Only fourteen of the 125 positions are named: 0, 1, 84 and the last eleven, 114 to 124. A
     * value inserted anywhere before 84 would move the entry at 84 to 85, so all twelve constants
     * from tenthAttrsIndex84 on would need renumbering.
     */
    public static final int
      tenthAttrsIndex0 = 0,
      tenthAttrsIndex1 = 1,
      tenthAttrsIndex84 = 84,
      tenthAttrsIndex114 = 114,
      tenthAttrsIndex115 = 115,
      tenthAttrsIndex116 = 116,
      tenthAttrsIndex117 = 117,
      tenthAttrsIndex118 = 118,
      tenthAttrsIndex119 = 119,
      tenthAttrsIndex120 = 120,
      tenthAttrsIndex121 = 121,
      tenthAttrsIndex122 = 122,
      tenthAttrsIndex123 = 123,
      tenthAttrsIndex124 = 124;

    public static final int[] eleventhAttrs = new int[]{
        2130968622
    };

    /**
     * The only valid position in eleventhAttrs.
     */
    public static final int
      eleventhAttrsIndex0 = 0;

    public static final int[] twelfthAttrs = new int[]{
        16843015, 2130968691, 2130968698, 2130968699
    };

    public static final int
      twelfthAttrsIndex0 = 0,
      twelfthAttrsIndex1 = 1,
      twelfthAttrsIndex2 = 2,
      twelfthAttrsIndex3 = 3;

    /**
     * Eight values, none of which appears in any other array here.
     */
    public static final int[] thirteenthAttrs = new int[]{
        2130968627, 2130968628, 2130968653, 2130968751, 2130968842, 2130968917, 2130969212, 2130969311
    };

    public static final int
      thirteenthAttrsIndex0 = 0,
      thirteenthAttrsIndex1 = 1,
      thirteenthAttrsIndex2 = 2,
      thirteenthAttrsIndex3 = 3,
      thirteenthAttrsIndex4 = 4,
      thirteenthAttrsIndex5 = 5,
      thirteenthAttrsIndex6 = 6,
      thirteenthAttrsIndex7 = 7;

    /**
     * Nine values; 2130968834 sits at 5 here but at 11 in firstAttrs, and 16842927 at 0 here is
     * also at 0 in twentyFifthAttrs.
     */
    public static final int[] fourteenthAttrs = new int[]{
        16842927, 16842948, 16843046, 16843047, 16843048, 2130968834, 2130968836, 2130969103, 2130969195
    };

    public static final int
      fourteenthAttrsIndex0 = 0,
      fourteenthAttrsIndex1 = 1,
      fourteenthAttrsIndex2 = 2,
      fourteenthAttrsIndex3 = 3,
      fourteenthAttrsIndex4 = 4,
      fourteenthAttrsIndex5 = 5,
      fourteenthAttrsIndex6 = 6,
      fourteenthAttrsIndex7 = 7,
      fourteenthAttrsIndex8 = 8;

    public static final int[] fifteenthAttrs = new int[]{
        16842931, 16842996, 16842997, 16843137
    };

    /**
     * Only the first and last positions are named; positions 1 and 2 have no constant.
     */
    public static final int
      fifteenthAttrsIndex0 = 0,
      fifteenthAttrsIndex3 = 3;

    public static final int[] sixteenthAttrs = new int[]{
        16843436, 16843437
    };

    public static final int
      sixteenthAttrsIndex0 = 0,
      sixteenthAttrsIndex1 = 1;

    /**
     * Its first five values also appear in eighteenthAttrs at positions 1, 2, 4, 5 and 6, so
     * seventeenthAttrsIndex0 used there would read a different value.
     */
    public static final int[] seventeenthAttrs = new int[]{
        16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };

    public static final int
      seventeenthAttrsIndex0 = 0,
      seventeenthAttrsIndex1 = 1,
      seventeenthAttrsIndex2 = 2,
      seventeenthAttrsIndex3 = 3,
      seventeenthAttrsIndex4 = 4,
      seventeenthAttrsIndex5 = 5;

    /**
     * Twenty-three values: thirteen under 17000000 first, then ten above 2130000000, keeping the
     * ascending order.
     */
    public static final int[] eighteenthAttrs = new int[]{
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
        16843235, 16843236, 16843237, 16843375, 2130968589, 2130968607, 2130968609, 2130968624, 2130968780,
        2130968944, 2130968945, 2130969114, 2130969194, 2130969338
    };

    /**
     * Every position 0 to 22 is named, so eighteenthAttrsIndex22 is the last entry.
     */
    public static final int
      eighteenthAttrsIndex0 = 0,
      eighteenthAttrsIndex1 = 1,
      eighteenthAttrsIndex2 = 2,
      eighteenthAttrsIndex3 = 3,
      eighteenthAttrsIndex4 = 4,
      eighteenthAttrsIndex5 = 5,
      eighteenthAttrsIndex6 = 6,
      eighteenthAttrsIndex7 = 7,
      eighteenthAttrsIndex8 = 8,
      eighteenthAttrsIndex9 = 9,
      eighteenthAttrsIndex10 = 10,
      eighteenthAttrsIndex11 = 11,
      eighteenthAttrsIndex12 = 12,
      eighteenthAttrsIndex13 = 13,
      eighteenthAttrsIndex14 = 14,
      eighteenthAttrsIndex15 = 15,
      eighteenthAttrsIndex16 = 16,
      eighteenthAttrsIndex17 = 17,
      eighteenthAttrsIndex18 = 18,
      eighteenthAttrsIndex19 = 19,
      eighteenthAttrsIndex20 = 20,
      eighteenthAttrsIndex21 = 21,
      eighteenthAttrsIndex22 = 22;

    /**
     * Nine values, valid positions 0 to 8; the first, 16842926, is also position 1 of tenthAttrs.
     */
    public static final int[] nineteenthAttrs = new int[]{
        16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969150, 2130969235
    };

    /**
     * Only positions 1, 5, 7 and 8 are named; 0, 2, 3, 4 and 6 have no constant.
     */
    public static final int
      nineteenthAttrsIndex1 = 1,
      nineteenthAttrsIndex5 = 5,
      nineteenthAttrsIndex7 = 7,
      nineteenthAttrsIndex8 = 8;

    /**
     * Three values; 16843126 at position 0 here is at position 1 in twentySecondAttrs.
     */
    public static final int[] twentiethAttrs = new int[]{
        16843126, 16843465, 2130969118
    };

    /**
     * Position 1 has no constant; the two constants name the first and last entries.
     */
    public static final int
      twentiethAttrsIndex0 = 0,
      twentiethAttrsIndex2 = 2;

    public static final int[] twentyFirstAttrs = new int[]{
        2130969119, 2130969122
    };

    public static final int
      twentyFirstAttrsIndex0 = 0,
      twentyFirstAttrsIndex1 = 1;

    /**
     * Five values; 2130969138 at position 4 here also appears in firstAttrs at 22 and in
     * twentyFifthAttrs at 17.
     */
    public static final int[] twentySecondAttrs = new int[]{
        16842930, 16843126, 16843131, 16843362, 2130969138
    };

    public static final int
      twentySecondAttrsIndex0 = 0,
      twentySecondAttrsIndex1 = 1,
      twentySecondAttrsIndex2 = 2,
      twentySecondAttrsIndex3 = 3,
      twentySecondAttrsIndex4 = 4;

    public static final int[] twentyThirdAttrs = new int[]{
        16843044, 16843045, 16843074, 2130969198, 2130969215, 2130969246, 2130969247, 2130969251,
        2130969312, 2130969313, 2130969314, 2130969340, 2130969341, 2130969342
    };

    /**
     * Every position 0 to 13 is named, so twentyThirdAttrsIndex13 is the last entry.
     */
    public static final int
      twentyThirdAttrsIndex0 = 0,
      twentyThirdAttrsIndex1 = 1,
      twentyThirdAttrsIndex2 = 2,
      twentyThirdAttrsIndex3 = 3,
      twentyThirdAttrsIndex4 = 4,
      twentyThirdAttrsIndex5 = 5,
      twentyThirdAttrsIndex6 = 6,
      twentyThirdAttrsIndex7 = 7,
      twentyThirdAttrsIndex8 = 8,
      twentyThirdAttrsIndex9 = 9,
      twentyThirdAttrsIndex10 = 10,
      twentyThirdAttrsIndex11 = 11,
      twentyThirdAttrsIndex12 = 12,
      twentyThirdAttrsIndex13 = 13;

    /**
     * Sixteen values: twelve under 17000000 first, then four larger ones that also close
     * ninthAttrs.
     */
    public static final int[] twentyFourthAttrs = new int[]{
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
        16843108, 16843692, 16844165, 2130968905, 2130968913, 2130969280, 2130969307
    };

    /**
     * Positions 6 to 9 have no constant; the named positions are 0 to 5 and 10 to 15.
     */
    public static final int
      twentyFourthAttrsIndex0 = 0,
      twentyFourthAttrsIndex1 = 1,
      twentyFourthAttrsIndex2 = 2,
      twentyFourthAttrsIndex3 = 3,
      twentyFourthAttrsIndex4 = 4,
      twentyFourthAttrsIndex5 = 5,
      twentyFourthAttrsIndex10 = 10,
      twentyFourthAttrsIndex11 = 11,
      twentyFourthAttrsIndex12 = 12,
      twentyFourthAttrsIndex13 = 13,
      twentyFourthAttrsIndex14 = 14,
      twentyFourthAttrsIndex15 = 15;

    /**
     * Thirty values, valid positions 0 to 29; positions 5 to 10 hold the same six values as
     * firstAttrs positions 3 to 8.
     */
    public static final int[] twentyFifthAttrs = new int[]{
        16842927, 16843072, 2130968692, 2130968747, 2130968748, 2130968781, 2130968782, 2130968783,
        2130968784, 2130968785, 2130968786, 2130969074, 2130969075, 2130969098, 2130969104, 2130969108,
        2130969109, 2130969138, 2130969237, 2130969238, 2130969239, 2130969322, 2130969324, 2130969325,
        2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331
    };

    /**
     * Every position except 1 is named, so twenty-nine of the thirty entries have a constant.
     */
    public static final int
      twentyFifthAttrsIndex0 = 0,
      twentyFifthAttrsIndex2 = 2,
      twentyFifthAttrsIndex3 = 3,
      twentyFifthAttrsIndex4 = 4,
      twentyFifthAttrsIndex5 = 5,
      twentyFifthAttrsIndex6 = 6,
      twentyFifthAttrsIndex7 = 7,
      twentyFifthAttrsIndex8 = 8,
      twentyFifthAttrsIndex9 = 9,
      twentyFifthAttrsIndex10 = 10,
      twentyFifthAttrsIndex11 = 11,
      twentyFifthAttrsIndex12 = 12,
      twentyFifthAttrsIndex13 = 13,
      twentyFifthAttrsIndex14 = 14,
      twentyFifthAttrsIndex15 = 15,
      twentyFifthAttrsIndex16 = 16,
      twentyFifthAttrsIndex17 = 17,
      twentyFifthAttrsIndex18 = 18,
      twentyFifthAttrsIndex19 = 19,
      twentyFifthAttrsIndex20 = 20,
      twentyFifthAttrsIndex21 = 21,
      twentyFifthAttrsIndex22 = 22,
      twentyFifthAttrsIndex23 = 23,
      twentyFifthAttrsIndex24 = 24,
      twentyFifthAttrsIndex25 = 25,
      twentyFifthAttrsIndex26 = 26,
      twentyFifthAttrsIndex27 = 27,
      twentyFifthAttrsIndex28 = 28,
      twentyFifthAttrsIndex29 = 29;

    public static final int[] twentySixthAttrs = new int[]{
        16842752, 16842970, 2130969120, 2130969121, 2130969309
    };

    /**
     * Only the first and last of the five positions are named; 1 to 3 have none.
     */
    public static final int
      twentySixthAttrsIndex0 = 0,
      twentySixthAttrsIndex4 = 4;

    public static final int[] twentySeventhAttrs = new int[]{
        16842964, 2130968646, 2130968647
    };

    public static final int
      twentySeventhAttrsIndex0 = 0,
      twentySeventhAttrsIndex1 = 1,
      twentySeventhAttrsIndex2 = 2;

    /**
     * Three values; its first, 16842960, also appears in seventeenthAttrs and eighteenthAttrs, and
     * its second, 16842994, begins fifthAttrs.
     */
    public static final int[] twentyEighthAttrs = new int[]{
        16842960, 16842994, 16842995
    };

    public static final int
      twentyEighthAttrsIndex0 = 0,
      twentyEighthAttrsIndex1 = 1,
      twentyEighthAttrsIndex2 = 2;

}
