/*
 * Empty abstract AppCompatActivity base for the meter save screen.
 */
package com.velmerex.consumption;

import androidx.appcompat.app.AppCompatActivity;

public abstract class MeterDetailSaveBase extends AppCompatActivity {
}
