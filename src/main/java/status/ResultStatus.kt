/*
 * Names two outcomes, SUCCESS and FAILED, with no other value.
 */
package status

enum class ResultStatus { SUCCESS, FAILED }
