package com.belratro.info

/**
 * Top-level constant, so it can be used anywhere in this package without a qualifier.
 */
const val MY_CAMERA_REQUEST_CODE = 1
