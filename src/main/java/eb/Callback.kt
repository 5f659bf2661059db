package eb

/** A callback without arguments. */
typealias Callback<T> = () -> T
