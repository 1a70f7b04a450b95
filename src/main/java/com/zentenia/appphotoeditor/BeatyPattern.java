/*
 * Builds look presets as plain mutable objects. getBeatyByName maps a preset number from 1 to 20
 * and a woman/man flag to a new BeatyPattern whose blush, eyeShadow and eyeBrows all equal that
 * number and whose hair holds the file name "<number>.png". The men's branch also sets exactly one
 * of mustache or beard, alternating by parity, while the women's branch leaves both at 0. Any
 * number outside 1 to 20 yields an instance with only its initial field values. The static int
 * constants name the values 0 through 20, but the factory compares against literals rather than
 * these constants, and each call allocates a fresh object, so no state is shared between calls.
 */
package com.zentenia.appphotoeditor;

/**
 * Holds one preset as public fields with no getters or checks, so a caller can overwrite any field
 * after getBeatyByName returns without affecting other instances.
 */
public class BeatyPattern {

	/**
	 * Each value from 0 to 20 is declared once, though 17 to 20 come before 13 to 16 in the
	 * source; only the numeric value matters when these are compared with a preset number.
	 */
	public static final int BEATY_PATTERN_NONE = 0;

	public static final int BEATY_PATTERN_EASY = 1;

	public static final int BEATY_PATTERN_NIGHT = 2;

	public static final int BEATY_PATTERN_SPRING = 3;

	public static final int BEATY_PATTERN_AUTUMN = 4;

	public static final int BEATY_PATTERN_BLESK = 5;

	public static final int BEATY_PATTERN_COLOR = 6;

	public static final int BEATY_PATTERN_GLAMUR = 7;

	public static final int BEATY_PATTERN_STAR = 8;

	public static final int BEATY_PATTERN_NEZHNOST = 9;

	public static final int BEATY_PATTERN_FLOWER = 10;

	public static final int BEATY_PATTERN_11 = 11;

	public static final int BEATY_PATTERN_12 = 12;
	
	public static final int BEATY_PATTERN_17 = 17;

	public static final int BEATY_PATTERN_18 = 18;
	
	public static final int BEATY_PATTERN_19 = 19;

	public static final int BEATY_PATTERN_20 = 20;
	
	public static final int BEATY_PATTERN_13 = 13;

	public static final int BEATY_PATTERN_14 = 14;
	
	public static final int BEATY_PATTERN_15 = 15;

	public static final int BEATY_PATTERN_16 = 16;
	
	/**
	 * The factory never assigns lips, eyelashesShape, eyeLashesColor or eye, so these stay 0 on
	 * every instance it returns.
	 */
	public int lips = 0;

	public int eyelashesShape = 0;
	
	public int eyeLashesColor = 0;

	public int eyeBrows = 0;

	public int eyeShadow = 0;

	/**
	 * For presets 1 to 20 this becomes a file name such as "7.png"; for any other number it keeps
	 * its initial value.
	 */
	public String hair = "";

	public int eye = 0;

	public int blush = 0;

	/**
	 * position and number start at -1 and the factory does not set them, so a returned object does
	 * not record which preset number it was built from.
	 */
	public int position = -1;
	
	public int number = -1;
	
	public int beard = 0;
	
	public int mustache =0;
	
	/**
	 * The factory's isWoman argument only selects a branch and is not stored, so this field stays
	 * false on every returned pattern unless a caller sets it.
	 */
	public boolean isWoman = false;

	/**
	 * Returns a newly allocated pattern for a number from 1 to 20, choosing the women's or men's
	 * table by isWoman. Values such as 0, negatives or 21 match no case in either chain and fall
	 * through to the default instance at the end, so the method never returns null.
	 */
	public static BeatyPattern getBeatyByName(int number, boolean isWoman) {

		if (isWoman) {
			// Each case here sets blush, eyeShadow and eyeBrows to the number itself and hair to
			// the number followed by ".png". For example, number 3 gives 3, 3, 3 and "3.png",
			// while beard and mustache stay 0.
			if (number == 1) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 1;
				beatyPattern.eyeShadow = 1;
				beatyPattern.eyeBrows = 1;
				beatyPattern.hair = "1.png";
				return beatyPattern;
			} else if (number == 2) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 2;
				beatyPattern.eyeShadow = 2;
				beatyPattern.eyeBrows = 2;
				beatyPattern.hair = "2.png";
				return beatyPattern;
			} else if (number == 3) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 3;
				beatyPattern.eyeShadow = 3;
				beatyPattern.eyeBrows = 3;
				beatyPattern.hair = "3.png";
				return beatyPattern;
			} else if (number == 4) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 4;
				beatyPattern.eyeShadow = 4;
				beatyPattern.eyeBrows = 4;
				beatyPattern.hair = "4.png";
				return beatyPattern;
			} else if (number == 5) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 5;
				beatyPattern.eyeShadow = 5;
				beatyPattern.eyeBrows = 5;
				beatyPattern.hair = "5.png";
				return beatyPattern;
			} else if (number == 6) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 6;
				beatyPattern.eyeShadow = 6;
				beatyPattern.eyeBrows = 6;
				beatyPattern.hair = "6.png";
				return beatyPattern;
			} else if (number == 7) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 7;
				beatyPattern.eyeShadow = 7;
				beatyPattern.eyeBrows = 7;
				beatyPattern.hair = "7.png";
				return beatyPattern;
			} else if (number == 8) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 8;
				beatyPattern.eyeShadow = 8;
				beatyPattern.eyeBrows = 8;
				beatyPattern.hair = "8.png";
				return beatyPattern;
			} else if (number == 9) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 9;
				beatyPattern.eyeShadow = 9;
				beatyPattern.eyeBrows = 9;
				beatyPattern.hair = "9.png";
				return beatyPattern;
			} else if (number == 10) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 10;
				beatyPattern.eyeShadow = 10;
				beatyPattern.eyeBrows = 10;
				beatyPattern.hair = "10.png";
				return beatyPattern;
			} else if (number == 11) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 11;
				beatyPattern.eyeShadow = 11;
				beatyPattern.eyeBrows = 11;
				beatyPattern.hair = "11.png";
				return beatyPattern;
			} else if (number == 12) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 12;
				beatyPattern.eyeShadow = 12;
				beatyPattern.eyeBrows = 12;
				beatyPattern.hair = "12.png";
				return beatyPattern;
			} else if (number == 13) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 13;
				beatyPattern.eyeShadow = 13;
				beatyPattern.eyeBrows = 13;
				beatyPattern.hair = "13.png";
				return beatyPattern;
			} else if (number == 14) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 14;
				beatyPattern.eyeShadow = 14;
				beatyPattern.eyeBrows = 14;
				beatyPattern.hair = "14.png";
				return beatyPattern;
			} else if (number == 15) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 15;
				beatyPattern.eyeShadow = 15;
				beatyPattern.eyeBrows = 15;
				beatyPattern.hair = "15.png";
				return beatyPattern;
			} else if (number == 16) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 16;
				beatyPattern.eyeShadow = 16;
				beatyPattern.eyeBrows = 16;
				beatyPattern.hair = "16.png";
				return beatyPattern;
			}  else if (number == 17) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 17;
				beatyPattern.eyeShadow = 17;
				beatyPattern.eyeBrows = 17;
				beatyPattern.hair = "17.png";
				return beatyPattern;
			} else if (number == 18) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 18;
				beatyPattern.eyeShadow = 18;
				beatyPattern.eyeBrows = 18;
				beatyPattern.hair = "18.png";
				return beatyPattern;
			} else if (number == 19) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 19;
				beatyPattern.eyeShadow = 19;
				beatyPattern.eyeBrows = 19;
				beatyPattern.hair = "19.png";
				return beatyPattern;
			} else if (number == 20) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 20;
				beatyPattern.eyeShadow = 20;
				beatyPattern.eyeBrows = 20;
				beatyPattern.hair = "20.png";
				return beatyPattern;
			}
			
		} else {
			// The men's table repeats the same four assignments and adds one facial-hair value.
			// Odd numbers set mustache to (number + 1) / 2 and even numbers set beard to number /
			// 2, so 7 gives mustache 4 and 8 gives beard 4. Each of the two ranges from 1 to 10
			// across the twenty presets.
			if (number == 1) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 1;
				beatyPattern.eyeShadow = 1;
				beatyPattern.eyeBrows = 1;
				beatyPattern.hair = "1.png";
				// Mustache and beard are never both non-zero in one preset; whichever one is not
				// set keeps its initial 0.
				beatyPattern.mustache = 1;
				return beatyPattern;
			} else if (number == 2) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 2;
				beatyPattern.eyeShadow = 2;
				beatyPattern.eyeBrows = 2;
				beatyPattern.hair = "2.png";
				beatyPattern.beard = 1;
				return beatyPattern;
			} else if (number == 3) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 3;
				beatyPattern.eyeShadow = 3;
				beatyPattern.eyeBrows = 3;
				beatyPattern.hair = "3.png";
				beatyPattern.mustache = 2;
				return beatyPattern;
			} else if (number == 4) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 4;
				beatyPattern.eyeShadow = 4;
				beatyPattern.eyeBrows = 4;
				beatyPattern.hair = "4.png";
				beatyPattern.beard = 2;
				return beatyPattern;
			} else if (number == 5) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 5;
				beatyPattern.eyeShadow = 5;
				beatyPattern.eyeBrows = 5;
				beatyPattern.hair = "5.png";
				beatyPattern.mustache = 3;
				return beatyPattern;
			} else if (number == 6) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 6;
				beatyPattern.eyeShadow = 6;
				beatyPattern.eyeBrows = 6;
				beatyPattern.hair = "6.png";
				beatyPattern.beard = 3;
				return beatyPattern;
			} else if (number == 7) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 7;
				beatyPattern.eyeShadow = 7;
				beatyPattern.eyeBrows = 7;
				beatyPattern.hair = "7.png";
				beatyPattern.mustache = 4;
				return beatyPattern;
			} else if (number == 8) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 8;
				beatyPattern.eyeShadow = 8;
				beatyPattern.eyeBrows = 8;
				beatyPattern.hair = "8.png";
				beatyPattern.beard = 4;
				return beatyPattern;
			} else if (number == 9) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 9;
				beatyPattern.eyeShadow = 9;
				beatyPattern.eyeBrows = 9;
				beatyPattern.hair = "9.png";
				beatyPattern.mustache = 5;
				return beatyPattern;
			} else if (number == 10) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 10;
				beatyPattern.eyeShadow = 10;
				beatyPattern.eyeBrows = 10;
				beatyPattern.hair = "10.png";
				beatyPattern.beard = 5;
				return beatyPattern;
			} else if (number == 11) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 11;
				beatyPattern.eyeShadow = 11;
				beatyPattern.eyeBrows = 11;
				beatyPattern.hair = "11.png";
				beatyPattern.mustache = 6;
				return beatyPattern;
			} else if (number == 12) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 12;
				beatyPattern.eyeShadow = 12;
				beatyPattern.eyeBrows = 12;
				beatyPattern.hair = "12.png";
				beatyPattern.beard = 6;
				return beatyPattern;
			} else if (number == 13) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 13;
				beatyPattern.eyeShadow = 13;
				beatyPattern.eyeBrows = 13;
				beatyPattern.hair = "13.png";
				beatyPattern.mustache = 7;
				return beatyPattern;
			} else if (number == 14) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 14;
				beatyPattern.eyeShadow = 14;
				beatyPattern.eyeBrows = 14;
				beatyPattern.hair = "14.png";
				beatyPattern.beard = 7;
				return beatyPattern;
			} else if (number == 15) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 15;
				beatyPattern.eyeShadow = 15;
				beatyPattern.eyeBrows = 15;
				beatyPattern.hair = "15.png";
				beatyPattern.mustache = 8;
				return beatyPattern;
			} else if (number == 16) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 16;
				beatyPattern.eyeShadow = 16;
				beatyPattern.eyeBrows = 16;
				beatyPattern.hair = "16.png";
				beatyPattern.beard = 8;
				return beatyPattern;
			} else if (number == 17) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 17;
				beatyPattern.eyeShadow = 17;
				beatyPattern.eyeBrows = 17;
				beatyPattern.hair = "17.png";
				beatyPattern.mustache = 9;
				return beatyPattern;
			} else if (number == 18) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 18;
				beatyPattern.eyeShadow = 18;
				beatyPattern.eyeBrows = 18;
				beatyPattern.hair = "18.png";
				beatyPattern.beard = 9;
				return beatyPattern;
			} else if (number == 19) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 19;
				beatyPattern.eyeShadow = 19;
				beatyPattern.eyeBrows = 19;
				beatyPattern.hair = "19.png";
				beatyPattern.mustache = 10;
				return beatyPattern;
			} else if (number == 20) {
				BeatyPattern beatyPattern = new BeatyPattern();
				beatyPattern.blush = 20;
				beatyPattern.eyeShadow = 20;
				beatyPattern.eyeBrows = 20;
				beatyPattern.hair = "20.png";
				beatyPattern.beard = 10;
				return beatyPattern;
			} 
			
		}

		// Reached when number is outside 1 to 20 in either table. Every field keeps its initial
		// value, so the result cannot be told apart from a freshly constructed BeatyPattern.
		return new BeatyPattern();
	}

}
