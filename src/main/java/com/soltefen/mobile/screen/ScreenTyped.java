/*
 * Declares a screen's kind, picked from a fixed set of types.
 */
package com.soltefen.mobile.screen;

public interface ScreenTyped {
    ScreenType getType();

    enum ScreenType {
        Unknown,Dialog, Popup,FloatingWindow,Activity,Background
    }
}
