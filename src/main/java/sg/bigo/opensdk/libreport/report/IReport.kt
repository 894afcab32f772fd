/*
 * Contract for sending one report and returning a ReportResult code.
 */
package sg.bigo.opensdk.libreport.report

interface IReport<in T> {
    fun report(reportInfo: T): Int

    object ReportResult {
        val CODE_NOERR = 0
        val CODE_NETWORK = 1
        val CODE_DATAERR = 2
    }
}
