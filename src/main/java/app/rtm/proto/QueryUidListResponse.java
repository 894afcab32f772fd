/*
 * Response whose wire body is a map from uid to user account, while callers work with a list of
 * UserInfo. toMap converts the list for marshall, bodySize and toString, and unmarshallBody turns
 * a decoded map back into UserInfo entries.
 */
package app.rtm.proto;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.audio2.AudioCommandDispatcher;
import app.proto.ProtoResponse;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.proto.InvalidProtocolData;

/** Answers QueryUidListRequest: the users found, sent as a uid to user account map. */
public class QueryUidListResponse extends ProtoResponse {
    public static final int URI = 5423;

    public List<UserInfo> userInfoList = new ArrayList<>();

    @Override
    public int uri() {
        return URI;
    }

    private Map<Long, String> toMap() {
        // LinkedHashMap keeps the list's order. Two entries with the same uid collapse into one,
        // with the later account winning, so the written map can be shorter than userInfoList.
        Map<Long, String> map = new LinkedHashMap<>();
        for (UserInfo info : userInfoList) {
            map.put(info.uid, info.userAccount);
        }
        return map;
    }

    @Override
    protected void marshallBody(ByteBuffer out) {
        AudioCommandDispatcher.putMap(out, toMap(), String.class);
    }

    @Override
    protected int bodySize() {
        // Rebuilds the map, so the size matches what marshallBody writes as long as the list isn't
        // changed in between.
        return AudioCommandDispatcher.sizeOf(toMap());
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) throws InvalidProtocolData {
        Map<Long, String> map = new LinkedHashMap<>();
        AudioCommandDispatcher.getMap(in, map, Long.class, String.class);
        for (Map.Entry<Long, String> e : map.entrySet()) {
            // Appends to userInfoList without clearing it, so decoding into an object that already
            // holds users keeps those users.
            userInfoList.add(new UserInfo(e.getKey(), e.getValue()));
        }
    }

    @Override
    public String toString() {
        return "QueryUidListResponse{resCode=" + resCode + ",seq=" + seq + ",users=" + toMap() + "}";
    }
}
