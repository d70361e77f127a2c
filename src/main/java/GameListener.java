/**
 * Receives the outcome of a payment from the payment screen.
 */
interface GameListener {
    void onPurchaseResult(boolean success);
}
