/*
 * Groups short event ids, string parameter keys and byte parameter values under nested holder
 * classes, and maps an event id to a readable name.
 */
package sg.bigo.opensdk.libreport.proto

class ImmediateLibEventConstant {
    class ID() {

        companion object {
            const val ID_REPORT_XLOG_NODE_RESULT: Short = 1
            const val ID_UPLOAD_XLOG_BY_USER: Short = 2
            const val ID_JOIN_UUID: Short = 3
            const val ID_FETCH_APOLLO_CONFIG: Short = 4
        }
    }

    class KEY() {
        companion object {
            const val KEY_UPLOAD_TYPE = "upload_type"
            const val KEY_REQUEST_TYPE = "request_type"
            const val KEY_RES_CODE = "res_code"
            const val KEY_UID = "uid"
            const val KEY_REQ_EVENT = "req_event"
            const val KEY_SEQID = "seqId"
            const val KEY_FLAG = "flag"
            const val KEY_RESULT = "result"
        }
    }

    class VALUE() {
        companion object {
            /**
             * Codes for the start and end of each fetch stage.
             */
            const val VALUE_APPLLO_START_LBS_FETCH: Byte = 1
            const val VALUE_APPLLO_END_LBS_FETCH: Byte = 2
            const val VALUE_APPLLO_START_HTTP_FETCH: Byte = 3
            const val VALUE_APPLLO_END_HTTP_FETCH: Byte = 4
            const val VALUE_APPLLO_START_ALTERNATE_HTTP_FETCH: Byte = 5
            const val VALUE_APPLLO_END_ALTERNATE_HTTP_FETCH: Byte = 6

            /**
             * Result codes start at 0 and reuse 1 and 2 from the stage codes, so a value's meaning
             * depends on the key it is stored under.
             */
            const val VALUE_APPLLO_SUCCESS_RESULT: Byte = 0
            const val VALUE_APPLLO_EMPTY_CONFIG_RESULT: Byte = 1
            const val VALUE_APPLLO_ERROR_CONFIG_RESULT: Byte = 2
        }
    }

    companion object {
        /**
         * Ids 1 to 3 get names. Any other id, including ID_FETCH_APOLLO_CONFIG (4), yields an
         * empty string.
         */
        fun getName(eventId: Short): String {
            return when (eventId) {
                ID.ID_REPORT_XLOG_NODE_RESULT -> "reportUploadXlogNodeResult"
                ID.ID_UPLOAD_XLOG_BY_USER -> "reportUserUloadXlog"
                ID.ID_JOIN_UUID -> "joinUuid"
                else -> ""
            }
        }
    }
}
