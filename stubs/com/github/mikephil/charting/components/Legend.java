// Stand-in for MPAndroidChart's Legend. The stand-in chart keeps its settings but draws no legend.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
