/*
 * Response body after resCode and seq: the channel id sid as a long, then two lists of IpInfo,
 * media first and video second, through AudioCommandDispatcher's list helpers.
 */
package app.rtm.proto;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.audio2.AudioCommandDispatcher;
import app.proto.ProtoResponse;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.rtm.IpInfo;

/** Answers RegetChannelReq with the channel's media and video server addresses. */
public class RegetChannelRes extends ProtoResponse {
    public static final int URI = 0x6A8F;

    public long sid;
    public List<IpInfo> mediaProxyInfos = new ArrayList<>();
    public List<IpInfo> videoProxyInfos = new ArrayList<>();

    @Override
    public int uri() {
        return URI;
    }

    @Override
    protected void marshallBody(ByteBuffer out) {
        out.putLong(sid);
        AudioCommandDispatcher.putList(out, mediaProxyInfos, IpInfo.class);
        AudioCommandDispatcher.putList(out, videoProxyInfos, IpInfo.class);
    }

    @Override
    protected int bodySize() {
        // 8 bytes for sid plus each list's encoded size; order doesn't matter in this sum, but
        // marshallBody and unmarshallBody must use the same order.
        return 8 + AudioCommandDispatcher.sizeOf(mediaProxyInfos) + AudioCommandDispatcher.sizeOf(videoProxyInfos);
    }

    @Override
    protected void unmarshallBody(ByteBuffer in) throws InvalidProtocolData {
        sid = in.getLong();
        AudioCommandDispatcher.getList(in, mediaProxyInfos, IpInfo.class);
        // Lists are filled in the order they were written; swapping these two reads would put
        // video addresses in mediaProxyInfos.
        AudioCommandDispatcher.getList(in, videoProxyInfos, IpInfo.class);
    }
}
