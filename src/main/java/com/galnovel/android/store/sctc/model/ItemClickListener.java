/*
 * Single callback for item taps, giving position and whether long-pressed.
 */
package com.galnovel.android.store.sctc.model;

import android.view.View;

public interface ItemClickListener {

    void onClick(View view, int position, boolean isLongClick);
}
