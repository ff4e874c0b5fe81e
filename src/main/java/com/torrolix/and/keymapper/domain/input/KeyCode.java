/*
 * Lists input keys and buttons as enum constants, each with an int event code, an optional short
 * label and flags for mappable, toggle, mouse-button, primary and secondary handling. The static
 * block runs once all constants exist. It fills scanCodes, a second number per key, and gathers
 * the codes of primary and secondary keys into sets, so isPrimaryCode and isSecondaryCode test a
 * raw int without a scan. fromCode and nameOf go the other way, searching the constants to turn a
 * raw code into a constant or a printable name.
 */
package com.torrolix.and.keymapper.domain.input;

import com.torrolix.and.keymapper.domain.engine.bluetooth.BluetoothDevices;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public enum KeyCode {

    // @formatter:off
    A(30,true),
    /**
     * Boolean form: the label stays null, so getLabel falls back to the constant name, here "B",
     * and every flag except isMappable is false.
     */
    B(48,true),
    C(46,true),
    D(32,true),
    E(18,true),
    F(33,true),
    G(34,true),
    H(35,true),
    I(23,"I",true,false,false,false,false,false),
    J(36,"J",true,false,false,false,false,false),
    K(37,"K",true,false,false,false,false,false),
    L(38,"L",true,false,false,false,false,false),
    M(50,true),
    N(49,true),
    O(24,true),
    P(25,true),
    Q(16,true),
    R(19,true),
    S(31,true),
    T(20,true),
    U(22,true),
    V(47,true),
    W(17,true),
    X(45,true),
    Y(21,true),
    Z(44,true),

    NUMBER_1(2,"1",true,false,false,false,false,false),
    NUMBER_2(3,"2",true,false,false,false,false,false),
    NUMBER_3(4,"3",true,false,false,false,false,false),
    NUMBER_4(5,"4",true,false,false,false,false,false),
    NUMBER_5(6,"5",true,false,false,false,false,false),
    NUMBER_6(7,"6",true,false,false,false,false,false),
    NUMBER_7(8,"7",true,false,false,false,false,false),
    NUMBER_8(9,"8",true,false,false,false,false,false),
    NUMBER_9(10,"9",true,false,false,false,false,false),
    NUMBER_0(11,"0",true,false,false,false,false,false),

    SPACE(57,"Sp",true,false,false,false,false,false),

    ENTER(28,"En",true,false,false,false,false,false),

    ESC(1,"Esc",true,false,false,false,false,false),

    /**
     * Code-and-label form: the label is kept but isMappable and every other flag are forced false,
     * so MINUS shows as "-" yet is not mappable.
     */
    MINUS(12,"-"),
    EQUALS(13,"Eq"),

    BACKSPACE(14,"Bs",true,false,false,false,false,false),
    TAB(15,"Ta",true,false,false,false,false,false),

    /**
     * Code-only form: no label and all flags false, so getLabel returns "SEMICOLON" and the key is
     * not mappable.
     */
    SEMICOLON(39),
    APOSTROPHE(40),
    GRAVE(41),

    COMMA(51,",",true,false,false,false,false,false),
    DOT(52,".",true,false,false,false,false,false),

    LEFTBRACE(26),
    RIGHTBRACE(27),

    SLASH(53),
    BACKSLASH(43),

    LEFTALT(56,"LAl",true,false,false,false,false,false),
    RIGHTALT(100,"RAl",true,false,false,false,false,false),

    LEFTCTRL(29,"LCt",true,false,false,false,false,false),
    RIGHTCTRL(97,"RCt",true,false,false,false,false,false),

    LEFTSHIFT(42,"LSh",true,false,false,false,false,false),
    RIGHTSHIFT(54,"Rsh",true,false,false,false,false,false),

    LEFTMETA(125,"LMt",true,false,false,false,false,false),
    RIGHTMETA(126, "RMt", true, false, false, false, false, false),

    DPAD_UP(103,"Up",true,false,false,false,false,false),
    DPAD_DOWN(108,"Do",true,false,false,false,false,false),
    DPAD_LEFT(105,"Le",true,false,false,false,false,false),
    DPAD_RIGHT(106,"Ri",true,false,false,false,false,false),

    PAGE_UP(104,"PUp",true,false,false,false,false,false),
    PAGE_DOWN(109,"PDo",true,false,false,false,false,false),
    SCROLL_UP(177,"SUp",true,false,false,false,false,false),
    SCROLL_DOWN(178,"SDo",true,false,false,false,false,false),

    /**
     * BluetoothDevices.isMuchI5Model() is called once, while this enum class is being initialized.
     * MOVE_HOME is primary only when it returns false. The static block copies the flag into
     * primaryCodes during the same initialization, so the outcome holds for the rest of the
     * process (MENU_2 below works the same way).
     */
    MOVE_HOME(102,"MH",true,false,false,!BluetoothDevices.isMuchI5Model(),false,false),
    MOVE_END(107,"ME",true,false,false,false,false,false),

    SYSRQ(99),

    INSERT(110),
    DELETE(111),
    MACRO(112),
    BREAK(119),

    CAPSLOCK(58,"Cap",true,false,false,false,false,false),

    NUMLOCK(69),
    SCROLLLOCK(70),

    /**
     * POWER is both primary and secondary, so its code 116 goes into primaryCodes and also into
     * secondaryCodes.
     */
    POWER  (116,"Pow",true,false,false,true,true,false),
    HOME   (172,"Hom",true,false,false,true,false,false),
    MENU   (139,"Men",true,false,false,true,false,false),
    MENU_2 (127,"Mn2",true,false,false,!BluetoothDevices.isMuchI5Model(),false,false),

    MUSIC(171),
    REFRESH(173),

    /**
     * HOMEPAGE reuses code 172 from HOME. fromCode scans in declaration order and finds HOME
     * first, so fromCode(172) never yields HOMEPAGE and nameOf(172) gives "HOME". HOMEPAGE also
     * has no scanCodes entry, so scanCodes.get(HOMEPAGE) is null.
     */
    HOMEPAGE(172,"HP",true,false,false,true,false,false),

    BACK(158,"Bac",true,false,false,true,false,false),

    EXIT(174,"Exi"),
    SEARCH(217,"Sea",true,false,false,true,false,false),
    /**
     * Unlike POWER, these two are not mappable, yet both are still primary and secondary, so codes
     * 142 and 143 enter both sets.
     */
    POWER_SLEEP (142,"PoS",false,false,false,true,true,false),
    POWER_WAKEUP(143,"PoU",false,false,false,true,true,false),

    CALCULATOR(140),
    WWW(150),
    ENVELOPE(155),
    BOOKMARKS(156),

    CALENDAR(397),
    CONTACTS(429),

    CAMERA(212,"Cam",true,false,false,true,false,false),
    SOUND(213),

    FORWARD(159),

    MEDIA_PLAY(200),
    MEDIA_PAUSE(201),
    MEDIA_STOP(166),
    MEDIA_RECORD(167),
    MEDIA_REWIND(168),
    MEDIA_FAST_FORWARD(208),
    MEDIA_CLOSE(160),
    MEDIA_EJECT(161),
    MEDIA_EJECT2(162),

    MEDIA_NEXT(163,"Nex",true,false,false,false,false,true),
    MEDIA_PLAY_PAUSE(164,"PlP",true,false,false,false,false,true),
    MEDIA_PREVIOUS(165,"Pre",true,false,false,false,false,false),

    MEDIA_PLAY2(207),

    HP(211,"Hp",true,false,false,false,false,false),

    UNK_0(231,"u0",true,false,false,false,false,false),
    UNK_1(232,"u1",true,false,false,false,false,false),
    UNK_3(240,"u3",true,false,false,false,false,false),

    HEADSET_HOOK(226),

    PHONE_CALL(169),

    /**
     * The three volume keys are primary, so 113, 114 and 115 are in primaryCodes and isPrimaryCode
     * returns true for them.
     */
    VOLUME_MUTE(113,"Vm",true,false,false,true,false,true),
    VOLUME_DOWN(114,"V-",true,false,false,true,false,true),
    VOLUME_UP(115,"V+",true,false,false,true,false,true),

    F1(59,true),
    F2(60,true),
    F3(61,true),
    F4(62,true),
    F5(63,true),
    F6(64,true),
    F7(65,true),
    F8(66,true),
    F9(67,true),
    F10(68,true),
    F11(87,true),
    F12(88,true),

    /**
     * Passing false to the boolean form makes F13 to F24 the same as code-only entries: no label,
     * not mappable, no flags.
     */
    F13(183,false),
    F14(184,false),
    F15(185,false),
    F16(186,false),
    F17(187,false),
    F18(188,false),
    F19(189,false),
    F20(190,false),
    F21(191,false),
    F22(192,false),
    F23(193,false),
    F24(194,false),

    NUMPAD_0(82,"n0",true,false,false,false,false,false),
    NUMPAD_1(79,"n1",true,false,false,false,false,false),
    NUMPAD_2(80,"n2",true,false,false,false,false,false),
    NUMPAD_3(81,"n3",true,false,false,false,false,false),
    NUMPAD_4(75,"n4",true,false,false,false,false,false),
    NUMPAD_5(76,"n5",true,false,false,false,false,false),
    NUMPAD_6(77,"n6",true,false,false,false,false,false),
    NUMPAD_7(71,"n7",true,false,false,false,false,false),
    NUMPAD_8(72,"n8",true,false,false,false,false,false),
    NUMPAD_9(73,"n9",true,false,false,false,false,false),

    NUMPAD_MULTIPLY(55,"nM",true,false,false,false,false,false),
    NUMPAD_ENTER(96,"nE",true,false,false,false,false,false),
    NUMPAD_DIVIDE(98,"nD",true,false,false,false,false,false),
    NUMPAD_MINUS(74,"nm",true,false,false,false,false,false),
    NUMPAD_ADD(78,"nA",true,false,false,false,false,false),
    NUMPAD_DOT(83,"nd",true,false,false,false,false,false),
    NUMPAD_EQUALS(117,"ne",true,false,false,false,false,false),
    NUMPAD_COMMA(121,"nc",true,false,false,false,false,false),

    /**
     * Codes from here on are written in hex, so BTN_0 is found by fromCode(256), not by any value
     * below 0x100.
     */
    BTN_0(0x100,"bt0",true,false,false,false,false,false),
    BTN_1(0x101,"bt1",true,false,false,false,false,false),

    /**
     * These five are the only constants with isMouseButton set; BTN_FORWARD, BTN_BACK and BTN_TASK
     * just after them leave it false.
     */
    BTN_MOUSE(0x110,"m0",true,false,true,false,false,false),
    BTN_RIGHT(0x111,"mR",true,false,true,false,false,false),
    BTN_MIDDLE(0x112,"mM",true,false,true,false,false,false),
    BTN_SIDE(0x113,"mS",true,false,true,false,false,false),
    BTN_EXTRA(0x114,"mE",true,false,true,false,false,false),
    BTN_FORWARD(0x115,"mF",true,false,false,false,false,false),
    BTN_BACK(0x116,"mB",true,false,false,false,false,false),
    BTN_TASK(0x117,"mT",true,false,false,false,false,false),

    /**
     * Each entry from BTN_TRIGGER to BTN_THUMBR sets isToggle, and no other constant does.
     */
    BTN_TRIGGER(0x120,"Tr",true,true,false,false,false,false),
    BTN_THUMB(0x121,"Th1",true,true,false,false,false,false),
    BTN_THUMB2(0x122,"Th2",true,true,false,false,false,false),
    BTN_TOP(0x123,"T1",true,true,false,false,false,false),
    BTN_TOP2(0x124,"T2",true,true,false,false,false,false),
    BTN_PINKIE(0x125,"Pi",true,true,false,false,false,false),
    BTN_BASE(0x126,"B1",true,true,false,false,false,false),
    BTN_BASE2(0x127,"B2",true,true,false,false,false,false),
    BTN_BASE3(0x128,"B3",true,true,false,false,false,false),
    BTN_BASE4(0x129,"B4",true,true,false,false,false,false),
    BTN_BASE5(0x12a,"B5",true,true,false,false,false,false),
    BTN_BASE6(0x12b,"B6",true,true,false,false,false,false),
    BTN_BASE7(0x12c,"B7",true,true,false,false,false,false),
    BTN_BASE8(0x12d,"B8",true,true,false,false,false,false),
    BTN_BASE9(0x12e,"B9",true,true,false,false,false,false),
    BTN_DEAD(0x12f,"De",true,true,false,false,false,false),

    /**
     * Labels are not unique: BTN_A shows "A" just as key A does through its name, so a label
     * cannot be mapped back to one constant.
     */
    BTN_A(0x130,"A",true,true,false,false,false,false),
    BTN_B(0x131,"B",true,true,false,false,false,false),
    BTN_C(0x132,"C",true,true,false,false,false,false),
    BTN_X(0x133,"X",true,true,false,false,false,false),
    BTN_Y(0x134,"Y",true,true,false,false,false,false),
    BTN_Z(0x135,"Z",true,true,false,false,false,false),
    BTN_L1(0x136,"L1",true,true,false,false,false,false),
    BTN_R1(0x137,"R1",true,true,false,false,false,false),
    BTN_L2(0x138,"L2",true,true,false,false,false,false),
    BTN_R2(0x139,"R2",true,true,false,false,false,false),
    BTN_SELECT(0x13a,"Se",true,true,false,false,false,false),
    BTN_START(0x13b,"St",true,true,false,false,false,false),
    BTN_MODE(0x13c,"Mo",true,true,false,false,false,false),
    BTN_THUMBL(0x13d,"TL",true,true,false,false,false,false),
    BTN_THUMBR(0x13e,"TR",true,true,false,false,false,false),

    UNK_4(0x13f),

    /**
     * With every flag false this gives the same result as the code-and-label form, written out in
     * full.
     */
    BTN_TOUCH(0x14a,"Tch",false,false,false,false,false,false),

    UNK_5(0x162),

    DUMMY(0x163);
    // @formatter:on

    public static final Set<Integer> primaryCodes;
    /**
     * primaryCodes and secondaryCodes hold raw int codes, not constants. They are filled from each
     * constant's flags at the end of the static block, so a code shared by several constants
     * appears once.
     */
    public static final Set<Integer> secondaryCodes;
    public static final HashMap<KeyCode, Integer> scanCodes;

    static {
        primaryCodes = new HashSet<Integer>();
        secondaryCodes = new HashSet<Integer>();
        // Several keys share a value, so the map cannot be inverted to one key. Examples:
        // BACKSPACE and DELETE both 0x43, MENU and MENU_2 both 0x52, the three POWER keys 0x1A. Many
        // keys map to 0x0. Constants never put here, such as HP, F13 to F24, BTN_0 and DUMMY, get
        // null from scanCodes.get. Unboxing that null to int throws NullPointerException.
        scanCodes = new HashMap<KeyCode, Integer>();
        scanCodes.put(A, 0x1D);
        scanCodes.put(B, 0x1E);
        scanCodes.put(C, 0x1F);
        scanCodes.put(D, 0x20);
        scanCodes.put(E, 0x21);
        scanCodes.put(F, 0x22);
        scanCodes.put(G, 0x23);
        scanCodes.put(H, 0x24);
        scanCodes.put(I, 0x25);
        scanCodes.put(J, 0x26);
        scanCodes.put(K, 0x27);
        scanCodes.put(L, 0x28);
        scanCodes.put(M, 0x29);
        scanCodes.put(N, 0x2A);
        scanCodes.put(O, 0x2B);
        scanCodes.put(P, 0x2C);
        scanCodes.put(Q, 0x2D);
        scanCodes.put(R, 0x2E);
        scanCodes.put(S, 0x2F);
        scanCodes.put(T, 0x30);
        scanCodes.put(U, 0x31);
        scanCodes.put(V, 0x32);
        scanCodes.put(W, 0x33);
        scanCodes.put(X, 0x34);
        scanCodes.put(Y, 0x35);
        scanCodes.put(Z, 0x36);
        scanCodes.put(NUMBER_1, 0x08);
        scanCodes.put(NUMBER_2, 0x09);
        scanCodes.put(NUMBER_3, 0x0A);
        scanCodes.put(NUMBER_4, 0x0B);
        scanCodes.put(NUMBER_5, 0x0C);
        scanCodes.put(NUMBER_6, 0x0D);
        scanCodes.put(NUMBER_7, 0x0E);
        scanCodes.put(NUMBER_8, 0x0F);
        scanCodes.put(NUMBER_9, 0x10);
        scanCodes.put(NUMBER_0, 0x07);
        scanCodes.put(SPACE, 0x3E);
        scanCodes.put(ENTER, 0x42);
        scanCodes.put(ESC, 0x6F);
        scanCodes.put(MINUS, 0x45);
        scanCodes.put(EQUALS, 0x46);
        scanCodes.put(BACKSPACE, 0x43);
        scanCodes.put(TAB, 0x3D);
        scanCodes.put(SEMICOLON, 0x4A);
        scanCodes.put(APOSTROPHE, 0x4B);
        scanCodes.put(GRAVE, 0x44);
        scanCodes.put(COMMA, 0x37);
        scanCodes.put(DOT, 0x38);
        scanCodes.put(LEFTBRACE, 0x47);
        scanCodes.put(RIGHTBRACE, 0x48);
        scanCodes.put(SLASH, 0x4C);
        scanCodes.put(BACKSLASH, 0x49);
        scanCodes.put(LEFTALT, 0x39);
        scanCodes.put(RIGHTALT, 0x3A);
        scanCodes.put(LEFTCTRL, 0x71);
        scanCodes.put(RIGHTCTRL, 0x72);
        scanCodes.put(LEFTSHIFT, 0x3B);
        scanCodes.put(RIGHTSHIFT, 0x3C);
        scanCodes.put(LEFTMETA, 0x75);
        scanCodes.put(RIGHTMETA, 0x76);
        scanCodes.put(DPAD_UP, 0x13);
        scanCodes.put(DPAD_DOWN, 0x14);
        scanCodes.put(DPAD_LEFT, 0x15);
        scanCodes.put(DPAD_RIGHT, 0x16);
        scanCodes.put(PAGE_UP, 0x5C);
        scanCodes.put(PAGE_DOWN, 0x5D);
        scanCodes.put(SCROLL_UP, 0x0);
        scanCodes.put(SCROLL_DOWN, 0x0);
        scanCodes.put(MOVE_HOME, 0x7A);
        scanCodes.put(MOVE_END, 0x7B);
        scanCodes.put(SYSRQ, 0x78);
        scanCodes.put(INSERT, 0x7C);
        scanCodes.put(DELETE, 0x43);
        scanCodes.put(MACRO, 0x0);
        scanCodes.put(BREAK, 0x79);
        scanCodes.put(CAPSLOCK, 0x73);
        scanCodes.put(NUMLOCK, 0x8F);
        scanCodes.put(SCROLLLOCK, 0x74);
        scanCodes.put(POWER, 0x1A);
        scanCodes.put(HOME, 0x03);
        scanCodes.put(MENU, 0x52);
        scanCodes.put(MENU_2, 0x52);
        scanCodes.put(MUSIC, 0x7E);
        scanCodes.put(REFRESH, 0x0);
        scanCodes.put(BACK, 0x04);
        scanCodes.put(EXIT, 0x0);
        scanCodes.put(SEARCH, 0x54);
        scanCodes.put(POWER_SLEEP, 0x1A);
        scanCodes.put(POWER_WAKEUP, 0x1A);
        scanCodes.put(CALCULATOR, 0x0);
        scanCodes.put(WWW, 0x40);
        scanCodes.put(ENVELOPE, 0x0);
        scanCodes.put(BOOKMARKS, 0x0);
        scanCodes.put(CALENDAR, 0x0);
        scanCodes.put(CONTACTS, 0x0);
        scanCodes.put(CAMERA, 0x1B);
        scanCodes.put(SOUND, 0x7E);
        scanCodes.put(FORWARD, 0x57);
        scanCodes.put(MEDIA_PLAY, 0x7E);
        scanCodes.put(MEDIA_PAUSE, 0x7F);
        scanCodes.put(MEDIA_STOP, 0x56);
        scanCodes.put(MEDIA_RECORD, 0x82);
        scanCodes.put(MEDIA_REWIND, 0x59);
        scanCodes.put(MEDIA_FAST_FORWARD, 0x5A);
        scanCodes.put(MEDIA_CLOSE, 0x80);
        scanCodes.put(MEDIA_EJECT, 0x81);
        scanCodes.put(MEDIA_PLAY_PAUSE, 0x55);
        scanCodes.put(MEDIA_NEXT, 0x57);
        scanCodes.put(MEDIA_PREVIOUS, 0x58);
        scanCodes.put(MEDIA_PLAY2, 0x0);
        scanCodes.put(MEDIA_EJECT2, 0x81);
        scanCodes.put(HEADSET_HOOK, 0x0);
        scanCodes.put(PHONE_CALL, 0x05);
        scanCodes.put(VOLUME_MUTE, 0xa4);
        scanCodes.put(VOLUME_DOWN, 0x19);
        scanCodes.put(VOLUME_UP, 0x18);
        scanCodes.put(F1, 0x83);
        scanCodes.put(F2, 0x84);
        scanCodes.put(F3, 0x85);
        scanCodes.put(F4, 0x86);
        scanCodes.put(F5, 0x87);
        scanCodes.put(F6, 0x88);
        scanCodes.put(F7, 0x89);
        scanCodes.put(F8, 0x8A);
        scanCodes.put(F9, 0x8B);
        scanCodes.put(F10, 0x8C);
        scanCodes.put(F11, 0x8D);
        scanCodes.put(F12, 0x8E);
        scanCodes.put(NUMPAD_0, 0x90);
        scanCodes.put(NUMPAD_1, 0x91);
        scanCodes.put(NUMPAD_2, 0x92);
        scanCodes.put(NUMPAD_3, 0x93);
        scanCodes.put(NUMPAD_4, 0x94);
        scanCodes.put(NUMPAD_5, 0x95);
        scanCodes.put(NUMPAD_6, 0x96);
        scanCodes.put(NUMPAD_7, 0x97);
        scanCodes.put(NUMPAD_8, 0x98);
        scanCodes.put(NUMPAD_9, 0x99);
        scanCodes.put(NUMPAD_MULTIPLY, 0x9B);
        scanCodes.put(NUMPAD_ENTER, 0xA0);
        scanCodes.put(NUMPAD_DIVIDE, 0x9A);
        scanCodes.put(NUMPAD_MINUS, 0x9C);
        scanCodes.put(NUMPAD_ADD, 0x9D);
        scanCodes.put(NUMPAD_DOT, 0x9E);
        scanCodes.put(NUMPAD_EQUALS, 0xA1);
        scanCodes.put(NUMPAD_COMMA, 0x9F);
        scanCodes.put(BTN_MOUSE, 0x0);
        scanCodes.put(BTN_RIGHT, 0x0);
        scanCodes.put(BTN_MIDDLE, 0x0);
        scanCodes.put(BTN_SIDE, 0x0);
        scanCodes.put(BTN_EXTRA, 0x0);
        scanCodes.put(BTN_FORWARD, 0x0);
        scanCodes.put(BTN_BACK, 0x0);
        scanCodes.put(BTN_TASK, 0x0);
        scanCodes.put(BTN_TRIGGER, 0x0);
        scanCodes.put(BTN_THUMB, 0xBC);
        scanCodes.put(BTN_THUMB2, 0xBD);
        scanCodes.put(BTN_TOP, 0xBE);
        scanCodes.put(BTN_TOP2, 0xBF);
        scanCodes.put(BTN_PINKIE, 0xC0);
        scanCodes.put(BTN_BASE, 0xC1);
        scanCodes.put(BTN_BASE2, 0xC2);
        scanCodes.put(BTN_BASE3, 0xC3);
        scanCodes.put(BTN_BASE4, 0xC4);
        scanCodes.put(BTN_BASE5, 0xC5);
        scanCodes.put(BTN_BASE6, 0xC6);
        scanCodes.put(BTN_BASE7, 0xC7);
        scanCodes.put(BTN_BASE8, 0xC8);
        scanCodes.put(BTN_BASE9, 0xC9);
        scanCodes.put(BTN_DEAD, 0xCA);
        scanCodes.put(BTN_A, 0x60);
        scanCodes.put(BTN_B, 0x61);
        scanCodes.put(BTN_C, 0x62);
        scanCodes.put(BTN_X, 0x63);
        scanCodes.put(BTN_Y, 0x64);
        scanCodes.put(BTN_Z, 0x65);
        scanCodes.put(BTN_L1, 0x66);
        scanCodes.put(BTN_R1, 0x67);
        scanCodes.put(BTN_L2, 0x68);
        scanCodes.put(BTN_R2, 0x69);
        scanCodes.put(BTN_SELECT, 0x6D);
        scanCodes.put(BTN_START, 0x6C);
        scanCodes.put(BTN_MODE, 0x6E);
        scanCodes.put(BTN_THUMBL, 0x6A);
        scanCodes.put(BTN_THUMBR, 0x6B);
        scanCodes.put(BTN_TOUCH, 0x0);
        // These loops run after all constants are built, so values() returns every one of them.
        // Each flag is read only here, so reassigning a constant's public isPrimary field later
        // does not change primaryCodes.
        for (KeyCode keyCode : KeyCode.values()) {
            // A shared code lands in the set once: HOME and HOMEPAGE both add 172.
            if (keyCode.isPrimary()) {
                primaryCodes.add(keyCode.code);
            }
        }
        // From the declared flags this collects 116, 142 and 143, which are POWER, POWER_SLEEP and
        // POWER_WAKEUP, and each is also in primaryCodes.
        for (KeyCode keyCode : KeyCode.values()) {
            if (keyCode.isSecondary()) {
                secondaryCodes.add(keyCode.code);
            }
        }
    }

    /**
     * fromCode and nameOf search on this value. Both code sets copied it at class initialization,
     * so reassigning this public field later leaves the sets holding the earlier number.
     */
    public int code;
    public boolean isMappable;
    public boolean isToggle;
    public boolean isMouseButton;
    public boolean isPrimary;
    public boolean isSecondary;
    private boolean isLegacy;
    /**
     * Null for the code-only and boolean forms; getLabel then substitutes the constant name.
     */
    private String label;

    /**
     * Resolves through fromCode, so for a shared code the first-declared constant wins. An unknown
     * code gives "ND #" plus the number, e.g. nameOf(999) returns "ND #999".
     */
    public static String nameOf(int code) {
        KeyCode keyCode = KeyCode.fromCode(code);
        return keyCode != null ? keyCode.toString() + "" : "ND #" + code;
    }

    /**
     * Linear search over values(), which builds a new array on each call. It returns the first
     * constant in declaration order whose code matches, or null when none does, e.g. fromCode(0)
     * is null because no constant uses 0.
     */
    public static KeyCode fromCode(int code) {
        for (KeyCode keyCode : KeyCode.values()) {
            if (keyCode.code == code) return keyCode;
        }
        return null;
    }

    /**
     * Set lookup on the autoboxed code: true for any code declared by at least one primary
     * constant, e.g. 116 or 115, false for codes no constant uses.
     */
    public static boolean isPrimaryCode(int code) {
        return primaryCodes.contains(code);
    }

    /**
     * Only 116, 142 and 143 answer true.
     */
    public static boolean isSecondaryCode(int code) {
        return secondaryCodes.contains(code);
    }

    /**
     * Delegates to the String overload, because null cannot bind to the primitive boolean
     * parameter of the other two-argument constructor.
     */
    KeyCode(int code) {
        this(code, null);
    }

    KeyCode(int code, boolean isMappable) {
        this(code, null, isMappable, false, false, false, false, false);
    }

    KeyCode(int code, String label) {
        this(code, label, false, false, false, false, false, false);
    }

    /**
     * Every other constructor ends here, so all eight fields are set during class initialization.
     * It reads no static field; the enum's static fields are still null while the constants are
     * being built.
     */
    KeyCode(int code, String label, boolean isMappable, boolean isToggle, boolean isMouseButton, boolean isPrimary, boolean isSecondary, boolean isLegacy) {
        this.code = code;
        this.label = label;
        this.isMappable = isMappable;
        this.isToggle = isToggle;
        this.isMouseButton = isMouseButton;
        this.isPrimary = isPrimary;
        this.isSecondary = isSecondary;
        this.isLegacy = isLegacy;
    }

    public final int getCode() {
        return code;
    }

    /**
     * The static block calls this to fill primaryCodes; isSecondary below is private and is used
     * only by that block.
     */
    public final boolean isPrimary() {
        return isPrimary;
    }

    private boolean isSecondary() {
        return isSecondary;
    }

    /**
     * toString is not overridden, so the fallback is the declared name, e.g. F1 gives "F1" while
     * SPACE gives its label "Sp".
     */
    public final String getLabel() {
        return label != null ? label : toString();
    }
}
