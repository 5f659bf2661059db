/*
 * Gives Unit a second name for callbacks that yield nothing.
 */
package Ra

typealias VoidResult = Unit
