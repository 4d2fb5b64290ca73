/*
 * Static conversions between Word measurement units: twips, half-points, points, inches, em and
 * pixels.
 */
package org.dalvibex.word.utils;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;

public class WdMeasure {

	/**
	 * 缇转点
	 * @param twips
	 * @return
	 */
	public static double twipsToPoint(int twips){
		// 20 twips make a point, so 3780 twips gives 189.0.
		return twips/20d;
	}
	
	public static double twipsToPoint(String twips){
		// Empty text yields 0 before any parsing is attempted.
		if (StringUtils.isEmpty(twips)) return 0;
		return twipsToPoint(Int32.parse(twips,0));
	}
	
	/**
	 * 半点字号转字体点
	 * @param fontSize
	 * @return
	 */
	public static double halfPointToPoint(int fontSize){
		return fontSize/2d;
	}
	
	/**
	 * 字号转字体点
	 * @param fontSize
	 * @return
	 */
	public static double fontSizeToPoint(int fontSize){
		// Uses the same half-point formula as halfPointToPoint.
		return fontSize/2d;
	}

	public static void main(String[] params) {
		System.out.println(WdMeasure.twipsToPoint(3780));
	}

    public static double pointToInch(int points){
        return points / 72d;
    }

    public static int twipsToInch(int twips){
        // Integer division truncates, so 2000 twips gives 1 inch.
        return twips / 1440;
    }

    public static int emToPx(int em){
        return em * 16;
    }

    public static float twipsToPx(int twips){
        // Assumes 120 pixels per inch, so 1440 twips gives 120.0.
        return twips / 1440f * 120;
    }

    public static double pointToPx(int pt){
        // Scales by 12/9, so 9 points gives 12.0 pixels.
        return pt / 9d * 12;
    }
}
