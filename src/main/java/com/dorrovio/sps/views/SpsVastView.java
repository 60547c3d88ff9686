/*
 * Empty RelativeLayout for a VAST ad. The constructor ignores viewParameters and adds no children.
 */
package com.dorrovio.sps.views;

import android.content.Context;
import android.widget.RelativeLayout;

import com.dorrovio.sps.util.SpsViewParameters;

/**
 * Container for a VAST video ad.
 */
public class SpsVastView extends RelativeLayout {

    public SpsVastView(Context context, SpsViewParameters viewParameters) {
        super(context);
    }
}
