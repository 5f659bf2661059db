package chatcart

/** A product line of the React Native cart, as RTGChatModule hands it to MainActivity. */
class CartItem(val name: String, val sku: String, val price: Double, val quantity: Int, val image: String)

/** A product's warranty line; warrantyEnabled false means the warranty was taken off. */
class WarrantyItem(val name: String, val sku: String, val price: Double, val quantity: Int, val warrantyEnabled: Boolean)

/** A shipping or other service charge of the given type. */
class ServiceItem(val type: String, val price: Double, val quantity: Int)
