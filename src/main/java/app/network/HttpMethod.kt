/*
 * Lists the HTTP methods; value() gives the method's name, for example "GET".
 */
package app.network

enum class HttpMethod {
    GET;

    fun value(): String = name
}
