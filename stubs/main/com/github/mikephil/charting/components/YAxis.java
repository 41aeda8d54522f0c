// Stand-in for MPAndroidChart v3.1.0 (not served here): only the members the app calls; drawn on the left.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
