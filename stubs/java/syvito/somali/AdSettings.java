/*
 * Names the one ad placement.
 */
package syvito.somali;

/**
 * Stand-in for the ad network's settings: only the placement the screens name.
 */
public final class AdSettings {

    private AdSettings() {
    }

    public enum Placement {
        CONTENT
    }
}
