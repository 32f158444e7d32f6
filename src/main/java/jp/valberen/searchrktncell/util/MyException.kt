/*
 * Declares an exception type that carries only a message.
 */
package jp.valberen.searchrktncell.util

class MyException(s: String) : Exception(s)
