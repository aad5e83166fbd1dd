// Stand-in for ChipCloud (a tag-chip widget library, not served by any registry): a ViewGroup that
// lays its chips out left to right in rows; tapping a chip selects or deselects it.
package com.adroitandroid.chipcloud;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ChipCloud extends ViewGroup {

    public enum Mode {
        /** Any number of chips may be selected. */
        MULTI,
        /** At most one chip is selected; selecting another deselects it. */
        SINGLE,
        /** Like SINGLE, but once a chip is selected one always stays selected. */
        REQUIRED,
        /** Chips can't be selected. */
        NONE
    }

    private final int spacing;

    private int selectedColor = 0xFF3F51B5;
    private int selectedFontColor = 0xFFFFFFFF;
    private int deselectedColor = 0xFFE0E0E0;
    private int deselectedFontColor = 0xDE000000;
    private int selectTransitionMS = 750;
    private int deselectTransitionMS = 500;
    private Mode mode = Mode.SINGLE;
    private int textSize;
    private ChipListener chipListener;

    public ChipCloud(Context context, AttributeSet attrs) {
        // XML attributes such as colours, labels and select mode are not read from attrs here,
        // unlike the library, which takes them from the layout. Only Configure sets them in this
        // stub.
        super(context, attrs);
        spacing = dp(8);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int usedWidth = 0;
        int usedHeight = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int width = child.getMeasuredWidth();
            if (rowWidth > 0 && rowWidth + spacing + width > maxWidth) {
                usedWidth = Math.max(usedWidth, rowWidth);
                usedHeight += rowHeight + spacing;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? spacing : 0) + width;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        usedWidth = Math.max(usedWidth, rowWidth);
        usedHeight += rowHeight;
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(usedHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int right = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + width > right) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + width, y + height);
            x += width + spacing;
            rowHeight = Math.max(rowHeight, height);
        }
    }

    private void addChip(String label, int index) {
        final Chip chip = new Chip(getContext(), index);
        chip.setText(label);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(12), dp(6), dp(12), dp(6));
        if (textSize > 0) {
            chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        chip.background.setCornerRadius(dp(16));
        chip.setBackground(chip.background);
        chip.paint(deselectedColor, deselectedFontColor, 0);
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onChipClicked(chip);
            }
        });
        addView(chip);
    }

    private void onChipClicked(Chip chip) {
        if (mode == Mode.NONE) {
            return;
        }
        if (chip.chosen) {
            if (mode != Mode.REQUIRED) {
                setChosen(chip, false);
            }
            return;
        }
        if (mode == Mode.SINGLE || mode == Mode.REQUIRED) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != chip && child instanceof Chip && ((Chip) child).chosen) {
                    setChosen((Chip) child, false);
                }
            }
        }
        setChosen(chip, true);
    }

    private void setChosen(Chip chip, boolean chosen) {
        chip.chosen = chosen;
        if (chosen) {
            chip.paint(selectedColor, selectedFontColor, selectTransitionMS);
        } else {
            chip.paint(deselectedColor, deselectedFontColor, deselectTransitionMS);
        }
        if (chipListener != null) {
            if (chosen) {
                chipListener.chipSelected(chip.index);
            } else {
                chipListener.chipDeselected(chip.index);
            }
        }
    }

    /**
     * One label; index is its place in the labels it was built from.
     */
    private static final class Chip extends TextView {
        final int index;
        final GradientDrawable background = new GradientDrawable();
        boolean chosen;
        private int color;
        private int fontColor;
        private ValueAnimator animator;

        Chip(Context context, int index) {
            super(context);
            this.index = index;
        }

        /**
         * Moves the chip's colours to the given ones over ms milliseconds (at once if ms is 0).
         */
        void paint(final int toColor, final int toFontColor, int ms) {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            if (ms <= 0) {
                setColors(toColor, toFontColor);
                return;
            }
            final int fromColor = color;
            final int fromFontColor = fontColor;
            final ArgbEvaluator evaluator = new ArgbEvaluator();
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(ms);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = animation.getAnimatedFraction();
                    setColors((Integer) evaluator.evaluate(fraction, fromColor, toColor),
                            (Integer) evaluator.evaluate(fraction, fromFontColor, toFontColor));
                }
            });
            animator.start();
        }

        private void setColors(int color, int fontColor) {
            this.color = color;
            this.fontColor = fontColor;
            background.setColor(color);
            setTextColor(fontColor);
        }
    }

    public static class Configure {
        private ChipCloud chipCloud;
        private Integer selectedColor;
        private Integer selectedFontColor;
        private Integer deselectedColor;
        private Integer deselectedFontColor;
        private Integer selectTransitionMS;
        private Integer deselectTransitionMS;
        private Mode mode;
        private Integer textSize;
        private ChipListener chipListener;
        private String[] labels;

        public Configure chipCloud(ChipCloud chipCloud) {
            this.chipCloud = chipCloud;
            return this;
        }

        public Configure selectedColor(int selectedColor) {
            this.selectedColor = selectedColor;
            return this;
        }

        public Configure selectedFontColor(int selectedFontColor) {
            this.selectedFontColor = selectedFontColor;
            return this;
        }

        public Configure deselectedColor(int deselectedColor) {
            this.deselectedColor = deselectedColor;
            return this;
        }

        public Configure deselectedFontColor(int deselectedFontColor) {
            this.deselectedFontColor = deselectedFontColor;
            return this;
        }

        public Configure selectTransitionMS(int selectTransitionMS) {
            this.selectTransitionMS = selectTransitionMS;
            return this;
        }

        public Configure deselectTransitionMS(int deselectTransitionMS) {
            this.deselectTransitionMS = deselectTransitionMS;
            return this;
        }

        public Configure labels(String[] labels) {
            this.labels = labels;
            return this;
        }

        public Configure mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Text size in pixels.
         */
        public Configure textSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Configure chipListener(ChipListener chipListener) {
            this.chipListener = chipListener;
            return this;
        }

        /**
         * Applies the settings given here to the cloud and adds one chip per label.
         */
        public void build() {
            if (chipCloud == null) {
                throw new IllegalStateException("No ChipCloud to build into");
            }
            if (selectedColor != null) {
                chipCloud.selectedColor = selectedColor;
            }
            if (selectedFontColor != null) {
                chipCloud.selectedFontColor = selectedFontColor;
            }
            if (deselectedColor != null) {
                chipCloud.deselectedColor = deselectedColor;
            }
            if (deselectedFontColor != null) {
                chipCloud.deselectedFontColor = deselectedFontColor;
            }
            if (selectTransitionMS != null) {
                chipCloud.selectTransitionMS = selectTransitionMS;
            }
            if (deselectTransitionMS != null) {
                chipCloud.deselectTransitionMS = deselectTransitionMS;
            }
            if (mode != null) {
                chipCloud.mode = mode;
            }
            if (textSize != null) {
                chipCloud.textSize = textSize;
            }
            if (chipListener != null) {
                chipCloud.chipListener = chipListener;
            }
            if (labels != null) {
                for (int i = 0; i < labels.length; i++) {
                    chipCloud.addChip(labels[i], i);
                }
            }
        }
    }
}
