package com.torrolix.and.keymapper.keyboard;

/**
 * One page ("flower") of the keyboard: its rows in petal order. On an 8-row page row 0 is right
 * and the rows go clockwise (1 down-right, 2 down, ... 7 up-right); any other page is read as 4
 * rows: right, down, left, up.
 */
public class KeyPage {
    private final KeyRow[] rows;

    public KeyPage(KeyRow... rows) {
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.length;
    }

    public KeyRow getRow(int index) {
        return rows[index];
    }
}
