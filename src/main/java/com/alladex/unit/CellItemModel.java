/*
 * Holds the views of one time_cell row; CellAdapter.getView fills it once per inflated row and
 * keeps it as the view's tag.
 */
package com.alladex.unit;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class CellItemModel {

    TextView cellTitle;

    ImageButton delButton;
    Button startButton;
    Button endButton;

    Button monButton;
    Button tueButton;
    Button wedButton;
    Button thuButton;
    Button friButton;
    Button satButton;
    Button sunButton;

    ImageButton onOffButton;
}
