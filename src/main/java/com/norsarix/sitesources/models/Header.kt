package com.norsarix.sitesources.models

/**
 * One row of the info dialog: a header name, or a general field, and its value, if any.
 */
class Header(val key: String, val value: String?)
