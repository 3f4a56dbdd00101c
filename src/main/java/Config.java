// Config — a setting of the billing side that the main menu resets before
// it opens the overlay's "more games" page (GameScreen, menu item 4).
// Nothing reads it in this game.
// ---------------------------------------------------------------------------
public final class Config {
    static int preempted;
}
