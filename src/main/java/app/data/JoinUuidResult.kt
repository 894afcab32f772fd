package app.data

/**
 * The result of joining with the device uuid; code 0 is success.
 */
class JoinUuidResult(val code: Int)
