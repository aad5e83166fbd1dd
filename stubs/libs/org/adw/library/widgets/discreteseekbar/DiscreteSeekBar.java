// Stand-in for DiscreteSeekBar (a seek bar widget library, not served by any registry): Android's
// SeekBar, reporting its changes to an OnProgressChangeListener.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class DiscreteSeekBar extends SeekBar {

    public interface OnProgressChangeListener {

        /**
         * value is the new progress; fromUser is false when it was set from code.
         */
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Before Android 8.0 a SeekBar always starts at 0, so there only 0 is accepted.
     */
    @Override
    public synchronized void setMin(int min) {
        // The library's bar takes any minimum on every Android version, but this stub throws
        // before 8.0 unless the minimum is 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.setMin(min);
        } else if (min != 0) {
            throw new UnsupportedOperationException("A minimum other than 0 needs Android 8.0");
        }
    }

    public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
        if (listener == null) {
            setOnSeekBarChangeListener(null);
            return;
        }
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(DiscreteSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(DiscreteSeekBar.this);
            }
        });
    }
}
