/*
 * On any settings update, re-reads config key 3 from the context and hands it to TraceSettings,
 * ignoring the entries passed in.
 */
package app.settings

import sg.bigo.opensdk.api.IApolloConfigUpdateListener
import sg.bigo.opensdk.api.impl.AVContext

class AvConfigUpdateListener(val context: AVContext) : IApolloConfigUpdateListener {
    override fun onSettingsUpdate(data: HashMap<Short, String>) {
        TraceSettings.parseConfig(context, context.apolloConfig.getConfigByKey(3))
    }
}
