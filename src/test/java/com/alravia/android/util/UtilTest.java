/*
 * Checks the distance texts Util builds from metres, both of which cut down instead of rounding:
 * on screen 199 m reads "100 m" and 12345 m reads "12,3 Km" with a decimal comma, while speech
 * splits 3450 m into "3 Kilometros 400 metros".
 */
package com.alravia.android.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UtilTest {

    @Test
    public void distanceTextCutsToHundredsOfMetresOrTenthsOfKilometres() {
        assertEquals("<100 m", Util.distanceText(99));
        assertEquals("100 m", Util.distanceText(199));
        assertEquals("1000 m", Util.distanceText(1000));
        // Above 1000 m the text switches to kilometres, so 1099 is cut to "1,0 Km".
        assertEquals("1,0 Km", Util.distanceText(1099));
        assertEquals("12,3 Km", Util.distanceText(12345));
    }

    @Test
    public void distanceText2SpeechSaysKilometresAndHundredsOfMetres() {
        assertEquals("menos de 100 metros", Util.distanceText2Speech(99));
        assertEquals("900 metros", Util.distanceText2Speech(999));
        // With under 100 m left over, the hundreds part is empty but the space after the
        // kilometres stays.
        assertEquals("3 Kilometros ", Util.distanceText2Speech(3050));
        assertEquals("3 Kilometros 400 metros", Util.distanceText2Speech(3450));
    }
}
