/*
 * Holds two empty interfaces inside a class that cannot be instantiated.
 */
package syvito.somali;

/**
 * The callback roles the list screens take on. No member is tied to them, so they are markers.
 */
final class ActionCallbacks {

    private ActionCallbacks() {
    }

    public interface ActionListener {
    }

    public interface ActionPresenter {
    }
}
