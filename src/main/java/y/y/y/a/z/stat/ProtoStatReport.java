/*
 * Holds one session's statistics for sending: network type, client IP and version, plus one
 * ProtoStatItem per URI. Each item carries its request count and four response-time buckets, each
 * bucket being a count and an average. toMap flattens all of this into string pairs for the
 * reporter and encodes the item list as JSON-style array text. The toString methods give readable
 * log output.
 */
package y.y.y.a.z.stat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.data.NetworkUtils;

public class ProtoStatReport {

    public byte netType;
    public int clientVersion;
    public int clientIp;

    public List<ProtoStatItem> protoList = new ArrayList<ProtoStatItem>();

    /**
     * Buckets A to D follow the time ranges used when the report is built. An empty bucket keeps 0
     * in both its count and its average.
     */
    public static class ProtoStatItem {
        public int uri;
        public int reqCount;
        public int resCountA;
        public int resCountB;
        public int resCountC;
        public int resCountD;
        public short avgTimeA;
        public short avgTimeB;
        public short avgTimeC;
        public short avgTimeD;

        public ProtoStatItem(int uri) {
            this.uri = uri;
        }

        @Override
        public String toString() {
            return "uri:" + uri + ",reqCnt:" + reqCount + ",resCntDist:("
                    + resCountA + "|" + resCountB + "|" + resCountC + "|" + resCountD + "),timeDist:("
                    + avgTimeA + "|" + avgTimeB + "|" + avgTimeC + "|" + avgTimeD + ")";
        }
    };

    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<>();
        // uid is always sent as "0", and every value in the map is a string.
        map.put("uid", String.valueOf(0L));
        map.put("clientVersionCode", String.valueOf(clientVersion));
        map.put("netType", String.valueOf(netType));
        map.put("clientIp", String.valueOf(clientIp));

        String protoKey = "proto";
        List<ProtoStatItem> list = protoList;
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        // Each item becomes an object whose values are all quoted strings. Items are
        // comma-separated with none after the last, and an empty list yields "[]". Example: uri 7,
        // reqCount 3, resCountA 2 and avgTimeA 120 give
        // {"uri":"7","countTotal":"3","countDistA":"2",...,"avgTimeDistA":"120",...}.
        for (int i = 0; i < list.size(); i++) {
            builder.append("{");
            builder.append("\"uri\":" + "\"" + list.get(i).uri + "\",");
            builder.append("\"countTotal\":" + "\"" + list.get(i).reqCount + "\",");
            builder.append("\"countDistA\":" + "\"" + list.get(i).resCountA + "\",");
            builder.append("\"countDistB\":" + "\"" + list.get(i).resCountB + "\",");
            builder.append("\"countDistC\":" + "\"" + list.get(i).resCountC + "\",");
            builder.append("\"countDistD\":" + "\"" + list.get(i).resCountD + "\",");
            builder.append("\"avgTimeDistA\":" + "\"" + list.get(i).avgTimeA + "\",");
            builder.append("\"avgTimeDistB\":" + "\"" + list.get(i).avgTimeB + "\",");
            builder.append("\"avgTimeDistC\":" + "\"" + list.get(i).avgTimeC + "\",");
            builder.append("\"avgTimeDistD\":" + "\"" + list.get(i).avgTimeD + "\"");

            if (i == list.size() - 1) {
                builder.append("}");
            } else{
                builder.append("},");
            }
        }
        builder.append("]");
        map.put(protoKey, builder.toString());

        return map;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("------ PProtoStatReport ------");
        builder.append("\nnetType:").append(netType);
        // The IP is held as an int and formatted only here, while toMap sends the raw number.
        builder.append("\nclientIp:").append(NetworkUtils.ipToString(clientIp));
        builder.append("\n-- proto list --");
        for (ProtoStatItem item : protoList) {
            builder.append("\n  ").append("(" + item.uri + ")");
            builder.append(" -> ").append(item);
        }
        return builder.toString();
    }
}
