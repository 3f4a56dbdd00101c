// Billing — STAND-IN for the outside SMS/carrier billing service that the
// purchase dialog (Overlay) asks to take a payment. The real service is not
// part of this project. This stand-in never takes money: pay() answers
// "not paid" unless a test has called setPaid(true). Main code never calls
// setPaid.
// ---------------------------------------------------------------------------
public final class Billing {

    private static boolean paid;

    // Ask for payment of purchase id; true = paid.
    public static boolean pay(int id) {
        return paid;
    }

    // Tests only: make pay() answer paid (true) or not paid (false).
    public static void setPaid(boolean value) {
        paid = value;
    }
}
