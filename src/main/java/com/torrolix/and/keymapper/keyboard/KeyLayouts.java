package com.torrolix.and.keymapper.keyboard;

import java.util.Arrays;
import java.util.List;

/**
 * The keyboard's pages: lower case, upper case, then digits and symbols. The page buttons step
 * through pages in this order and wrap around. Each page ends with the control row
 * (OK dismisses, > is space, ENT is enter, < deletes).
 */
public class KeyLayouts {
    public static final KeyPage lowerCase = new KeyPage(
                    new KeyRow("a", "b", "c", "d"),
                    new KeyRow("e", "f", "g", "h"),
                    new KeyRow("i", "j", "k", "l"),
                    new KeyRow("m", "n", "o", "p"),
                    new KeyRow("q", "r", "s", "t"),
                    new KeyRow("u", "v", "w", "x"),
                    new KeyRow("y", "z", ".", ","),
                    new KeyRow("OK", ">", "ENT", "<"));

    private static final KeyPage upperCase = new KeyPage(
                    new KeyRow("A", "B", "C", "D"),
                    new KeyRow("E", "F", "G", "H"),
                    new KeyRow("I", "J", "K", "L"),
                    new KeyRow("M", "N", "O", "P"),
                    new KeyRow("Q", "R", "S", "T"),
                    new KeyRow("U", "V", "W", "X"),
                    new KeyRow("Y", "Z", "?", "!"),
                    new KeyRow("OK", ">", "ENT", "<"));

    private static final KeyPage digitsAndSymbols = new KeyPage(
                    new KeyRow("1", "2", "3", "4"),
                    new KeyRow("5", "6", "7", "8"),
                    new KeyRow("9", "0", "+", "-"),
                    new KeyRow("*", "/", "=", "%"),
                    new KeyRow("(", ")", ":", ";"),
                    new KeyRow("'", "\"", "@", "#"),
                    new KeyRow("&", "_", "$", "~"),
                    new KeyRow("OK", ">", "ENT", "<"));

    public final List<KeyPage> pages = Arrays.asList(lowerCase, upperCase, digitsAndSymbols);
}
