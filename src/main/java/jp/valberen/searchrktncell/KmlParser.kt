package jp.valberen.searchrktncell

// We don't use namespaces
private val ns: String? = null
