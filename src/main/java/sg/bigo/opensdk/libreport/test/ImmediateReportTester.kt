/*
 * Builds an ImmediateSDKReportInfo filled with random values and device fields, then sends it
 * through a report created by HttpReportFactory. The builders nest: the top-level info gets random
 * extraInfo params and zero to two events, and each event gets its own random params. Random
 * strings come from generateStr. mockReportEventImmediately passes a new StatReportUrl, so no
 * remote URL is set on it.
 */
package sg.bigo.opensdk.libreport.test

import android.os.Build
import app.data.MainThreadHandler
import java.util.ArrayList
import java.util.Locale
import java.util.Random
import sg.bigo.opensdk.libreport.proto.ImmediateLibOpenEvent
import sg.bigo.opensdk.libreport.proto.ImmediateSDKReportInfo
import sg.bigo.opensdk.libreport.proto.ParamInfo
import sg.bigo.opensdk.libreport.report.HttpReportFactory
import sg.bigo.opensdk.libreport.report.StatReportUrl

/**
 * Scalar fields are assigned. extraInfo and cEvents are appended to, so the helpers supply their
 * contents.
 */
internal fun geneateImmediateTestData(): ImmediateSDKReportInfo {
    val info = ImmediateSDKReportInfo()
    with(info) {
        // nextInt(2) yields 0 or 1.
        debug = Random().nextInt(2).toShort()
        appInt = Random().nextInt(Int.MAX_VALUE)
        uid = Random().nextLong()
        appIdStr = generateStr(12)
        uuid = generateStr(32)
        net = 1
        // onlyChar forces letters, so this is two letters uppercased under the default locale.
        countryCode = generateStr(2, true).uppercase(Locale.getDefault())
        isp = generateStr(4)
        timeZone = generateStr(3)
        vendor = Build.BRAND
        mediaSdkVersion = generateStr(4)
        os_version = Build.VERSION.RELEASE
        extraInfo.addAll(generateExtraInfo())
        cEvents.addAll(generateLibOpenEvent())
    }
    return info
}

private fun generateLibOpenEvent(): List<ImmediateLibOpenEvent> {
    val list = ArrayList<ImmediateLibOpenEvent>()
    // Yields 0 to 2 events; 0 skips the loop and returns an empty list.
    var nextInt = Random().nextInt(3)
    while (nextInt > 0) {
        val event = ImmediateLibOpenEvent()
        with(event) {
            timestamp = System.currentTimeMillis()
            nodeType = Random().nextInt(4).toByte()
            eventId = Random().nextInt(100).toShort()
            params.addAll(generateExtraInfo())
        }
        list.add(event)
        nextInt -= 1
    }
    return list
}

private fun generateExtraInfo(): List<ParamInfo> {
    val list = ArrayList<ParamInfo>()
    // Yields 0 to 4 params, counting down; for example, 3 gives params_3 (Long), params_2 (Int)
    // and params_1 (Short), in that order.
    var nextInt = Random().nextInt(5)
    while (nextInt > 0) {
        list.add(generateParamInfo(nextInt))
        nextInt -= 1
    }
    return list
}

/**
 * The type number picks the value's Kotlin type, and the name is params_ followed by that number.
 */
private fun generateParamInfo(type: Int): ParamInfo {
    return when (type) {
        0 -> ParamInfo("params_$type", type.toByte())
        1 -> ParamInfo("params_$type", type.toShort())
        2 -> ParamInfo("params_$type", type.toInt())
        3 -> ParamInfo("params_$type", type.toLong())
        4 -> ParamInfo("params_$type", "string")
        else -> ParamInfo("params_$type", type.toByte())
    }
}

private fun generateStr(len: Int, onlyChar: Boolean = false): String {
    val str = StringBuilder()
    val random = Random()
    for (i in 0 until len) {
        // Unless onlyChar is set, a coin flip chooses between a letter and a digit.
        val char = onlyChar || random.nextInt(2) % 2 == 0
        if (char) {
            // 65 = 'A', 97 = 'a'
            val choice = if (random.nextInt(2) % 2 == 0) 65 else 97
            // Adding 0 to 25 to the base gives one of A to Z or a to z.
            str.append((choice + random.nextInt(26)).toChar())
        } else {
            // Appends a single decimal digit from 0 to 9.
            str.append(random.nextInt(10))
        }
    }
    return str.toString()
}

//test code
fun mockReportEventImmediately() {
    // The report is created and sent from a new background thread, not from the
    // calling thread.
    Thread {
        HttpReportFactory.createImmediateSDKReportReport(createReportUrl()).report(geneateImmediateTestData())
    }.start()
}

/**
 * A new instance has no remote URL, so its getUrl returns localUrl.
 */
internal fun createReportUrl(): StatReportUrl {
    return StatReportUrl()
}
