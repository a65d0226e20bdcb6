package com.minozo.isportlibrary.entry;

/**
 * The wrist the band is worn on.
 */
public class WristMode {

    private final boolean leftHand;

    public WristMode(boolean leftHand) {
        this.leftHand = leftHand;
    }

    public boolean isLeftHand() {
        return leftHand;
    }
}
