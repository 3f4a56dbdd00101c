// Loader — STAND-IN for the billing vendor's loader, which the game calls
// once at start-up (GameScreen.loadResources) with its product code and
// whose result it ignores. The real loader is not part of this project;
// this one does nothing.
// ---------------------------------------------------------------------------
public final class Loader {

    public Loader() {
    }

    // The vendor's start-up check; does nothing here, never throws.
    public void check(String code) {
    }
}
