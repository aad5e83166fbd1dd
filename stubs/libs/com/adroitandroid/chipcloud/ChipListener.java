// Stand-in for ChipCloud's ChipListener (a tag-chip widget library, not served by any registry):
// told when the user selects or deselects a chip.
package com.adroitandroid.chipcloud;

public interface ChipListener {

    void chipSelected(int index);

    void chipDeselected(int index);
}
