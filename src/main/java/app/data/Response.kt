/*
 * Holds a status code, an optional JSON result and an optional message, and treats code 0 as
 * success. Equality and hashing combine all three fields, while toString prints only the code and
 * the result.
 */
package app.data

import org.json.JSONObject

class Response (
    val 	code: Int,    //0:success  otherwise:failure
    val	result : JSONObject?,  //the result
    val	message : String?
) {
    override fun toString(): String {
        return "Response[code = " + code + ", result \uff1a" + result + "]"
    }
    fun isSuccess(): Boolean {
        return code == 0
    }

    override fun hashCode(): Int {
        // Uses the usual 31-multiplier combination, and a null result or message adds 0.
        var result1 = code
        result1 = 31 * result1 + (result?.hashCode() ?: 0)
        result1 = 31 * result1 + (message?.hashCode() ?: 0)
        return result1
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Response) return false
        if (code != other.code) return false
        if (result != other.result) return false
        if (message != other.message) return false
        return true
    }

    companion object ResponseFactory {

    }
}
