package com.torrolix.and.keymapper.keyboard;

/**
 * One petal of the keyboard flower: four labels. The view draws first at the top, then second
 * right, third bottom and fourth left; the input method picks one with the right stick or the
 * face buttons in the same order.
 */
public class KeyRow {
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;

    public KeyRow(String first, String second, String third, String fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Index 0 to 3 gives first to fourth; any other index gives null.
     */
    public String getLabel(int index) {
        switch (index) {
            case 0:
                return first;
            case 1:
                return second;
            case 2:
                return third;
            case 3:
                return fourth;
            default:
                return null;
        }
    }
}
