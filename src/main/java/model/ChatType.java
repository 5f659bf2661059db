package model;

/** The kind of page a tracked view is; value is the type sent to the chat page. */
public enum ChatType {
    /**
     * Only value is sent to the page, so a constant can be renamed without changing the payload.
     */
    Home("homepage"),
    Product("product"),
    Category("category"),
    Search("search"),
    Cart("cart"),
    Checkout("checkout"),
    OrderConfirmed("orderconfirmed"),
    Chat("chat"),
    Other("other");

    public final String value;

    ChatType(String value) {
        this.value = value;
    }
}
