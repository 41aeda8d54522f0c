// Stand-in for MPAndroidChart v3.1.0 (not served here): only the type the app names; the touched point.
package com.github.mikephil.charting.highlight;

/**
 * Empty here; MPAndroidChart's Highlight holds the touched x, y and data set index.
 */
public class Highlight {
}
