// Stand-in for MPAndroidChart v3.1.0 (not served here): only the members the app calls; not drawn.
package com.github.mikephil.charting.components;

/**
 * Never drawn here; MPAndroidChart draws a description by default.
 */
public class Description extends ComponentBase {
}
