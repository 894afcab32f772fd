/*
 * Holds one stat record keyed by request event, sequence id and flag. The result code and result
 * start at zero with both reported flags false; only the five-argument constructor sets those two
 * values and marks both as reported.
 */
package app.stat.core

class ApplloStatData {

    val reqEvent : Byte
    val seqId : Int
    val flag : Short

    var resCode : Int = 0
    var result : Byte = 0

    var resCodeReported = false
    var resultReported = false

    constructor(reqEvent : Byte, seqId : Int, flag : Short) {
        this.reqEvent = reqEvent
        this.seqId = seqId
        this.flag = flag
    }

    constructor(reqEvent : Byte, seqId : Int, flag : Short, resCode : Int, result : Byte) {
        this.reqEvent = reqEvent
        this.seqId = seqId
        this.flag = flag
        this.resCode = resCode
        this.resCodeReported = true
        this.result = result
        this.resultReported = true
    }

    override fun toString(): String {
        return "ApplloStatData[reqEvent : $reqEvent, seqId : $seqId, flag : $flag, resCode : $resCode, result : $result, " +
                "reportResCode ：$resCodeReported, reportResult : $resultReported]"
    }
}
