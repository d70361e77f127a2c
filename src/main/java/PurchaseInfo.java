/**
 * One SMS purchase as SmsBilling.createPurchase builds it: where to send, what to send, how many
 * messages, and the texts shown to the player.
 */
final class PurchaseInfo {
    private String destination;
    private String content;
    private int price;
    private String description;
    private int count;
    private String freeText;
    private boolean free;

    void setDestination(String destination) {
        this.destination = destination;
    }

    String getDestination() {
        return destination;
    }

    void setContent(String content) {
        this.content = content;
    }

    String getContent() {
        return content;
    }

    void setPrice(int price) {
        this.price = price;
    }

    void setDescription(String description) {
        this.description = description;
    }

    String getDescription() {
        return description;
    }

    void setCount(int count) {
        this.count = count;
    }

    int getCount() {
        return count;
    }

    void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    void setFree(boolean free) {
        this.free = free;
    }
}
