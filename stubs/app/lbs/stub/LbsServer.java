/*
 * Stand-in for the LBS server (the maker's, not reachable here): a TCP server on 127.0.0.1 that
 * reads each frame ([u32 length][u32 uri][body], little-endian) with the project's own request
 * classes and answers with the matching response class: the seq echoed, resCode 200 and values
 * computed from the request. It keeps the registered accounts (uid derived from the account) and
 * the channels (sid derived from the name, created on first join); media and video addresses are
 * 127.0.0.1 with the ports given. Unknown accounts/uids are answered 404. A config pull is
 * answered with the config held under its flag in {@code configs}, or 404 when none is held. Each channel keeps its users (a join answers with the users on its
 * mic list, a leave or a kick takes a user out), its black list (a listed user's join
 * is answered 2) and, while private, its white list (anyone else's join is answered 3); a join or
 * a token renewal with an empty token is refused with TOKEN_REFUSED. The client reaches it through TestEnv (getTestLbsIp 127.0.0.1,
 * getTestLbsPort port()).
 * It is the media server too: the media stand-in finds it by sid ({@link #holding}) and connects
 * to the channel as a MediaClient. A joining user stands on the channel's mic list until its media
 * client connects; from then on that client takes and leaves its seat; each change of the channel
 * is pushed to its media clients as the mic list with its version, and a kicked user's client hears
 * that it was kicked.
 */
package app.lbs.stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import app.audio2.AudioCommandDispatcher;
import app.proto.BaseRequest;
import app.proto.BaseResponse;
import app.rtm.proto.JoinChannelReq;
import app.rtm.proto.JoinChannelRes;
import app.rtm.proto.LeaveChannelReq;
import app.rtm.proto.LeaveChannelRes;
import app.rtm.proto.MicUserInfo;
import app.rtm.proto.QueryAccountRequest;
import app.rtm.proto.QueryAccountResponse;
import app.rtm.proto.QueryUidListRequest;
import app.rtm.proto.QueryUidListResponse;
import app.rtm.proto.QueryUidRequest;
import app.rtm.proto.QueryUidResponse;
import app.rtm.proto.RegetChannelReq;
import app.rtm.proto.RegetChannelRes;
import app.rtm.proto.RegisterAccountRequest;
import app.rtm.proto.RegisterAccountResponse;
import app.rtm.proto.RenewTokenReq;
import app.rtm.proto.RenewTokenRes;
import app.rtm.proto.UserAccountResponse;
import app.sdk.base.lbs.proto.PullConfigRequest;
import app.sdk.base.lbs.proto.PullConfigResponse;
import app.sdk.media.rtm.proto.TokenRequest;
import app.sdk.media.rtm.proto.TokenResponse;
import rtc.media.engine.net.protocol.room.KickUserReq;
import rtc.media.engine.net.protocol.room.KickUserRes;
import rtc.media.engine.net.protocol.room.SetPrivateRoomReq;
import rtc.media.engine.net.protocol.room.SetPrivateRoomRes;
import rtc.media.engine.net.protocol.room.SwitchPublicRoomReq;
import rtc.media.engine.net.protocol.room.SwitchPublicRoomRes;
import rtc.media.engine.net.protocol.room.UpdateBlackListReq;
import rtc.media.engine.net.protocol.room.UpdateBlackListRes;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.rtm.TestEnv;

public class LbsServer {
    private static final int TOKEN_SECONDS = 3600;
    /** The answer to a token it doesn't take. */
    public static final int TOKEN_REFUSED = 401;
    private static final int LOOPBACK_IP = 0x0100007F; // 127.0.0.1, first octet in the low byte

    private final ServerSocket serverSocket;
    private final short mediaPort;
    private final short videoPort;
    private final Map<Long, String> accounts = new ConcurrentHashMap<>();
    private final Map<Long, Long> channelCreated = new ConcurrentHashMap<>();
    // per channel sid: who is in it, its version, who may not join (black list) and, while the
    // room is private, who may (white list)
    private final Map<Long, Set<Long>> members = new ConcurrentHashMap<>();
    private final Map<Long, Long> versions = new ConcurrentHashMap<>();
    private final Map<Long, Set<Long>> blackLists = new ConcurrentHashMap<>();
    private final Map<Long, Set<Long>> whiteLists = new ConcurrentHashMap<>();
    // per channel sid: its mic list by uid, and the media clients connected to it by uid
    private final Map<Long, Map<Long, MicUserInfo>> micLists = new ConcurrentHashMap<>();
    private final Map<Long, Map<Long, MediaClient>> mediaClients = new ConcurrentHashMap<>();
    /** The server that last let a user into each channel, by sid. */
    private static final Map<Long, LbsServer> servers = new ConcurrentHashMap<>();
    /** The server config by flag, as its operator stores it (JSON text). */
    public final Map<Short, String> configs = new ConcurrentHashMap<>();

    /** A media client (the media stand-in) connected to a channel. */
    public interface MediaClient {
        /** The channel's users changed: the version and the users on its mic list. */
        void onMicList(long sid, long version, List<MicUserInfo> micList);

        /** Its user was kicked out of the channel. */
        void onKicked(long sid);
    }

    public LbsServer(int mediaPort, int videoPort) throws IOException {
        this.mediaPort = (short) mediaPort;
        this.videoPort = (short) videoPort;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "LbsServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** The TestEnv that points the client at this server. */
    public TestEnv testEnv() {
        return testEnv(port());
    }

    /** The TestEnv that points the client at an LBS server on 127.0.0.1:{@code port}. */
    public static TestEnv testEnv(int port) {
        return new TestEnv() {
            public boolean isTestEnv() { return true; }
            public boolean isTestMode() { return true; }
            public String getTestLbsIp() { return "127.0.0.1"; }
            public int getTestLbsPort() { return port; }
            public int getLbsEnv() { return 0; }
        };
    }

    /** The sid this server gives the channel {@code channelName}. */
    public long sidOf(String channelName) {
        return crc(channelName);
    }

    /** The uids now in channel {@code sid}. */
    public Set<Long> members(long sid) {
        return new HashSet<>(users(sid));
    }

    private Set<Long> users(long sid) {
        return members.computeIfAbsent(sid, k -> ConcurrentHashMap.newKeySet());
    }

    private Map<Long, MicUserInfo> mics(long sid) {
        return micLists.computeIfAbsent(sid, k -> new ConcurrentHashMap<>());
    }

    private Map<Long, MediaClient> clients(long sid) {
        return mediaClients.computeIfAbsent(sid, k -> new ConcurrentHashMap<>());
    }

    /**
     * A change of the channel's users: the version its next answer carries. The mic list keeps
     * only users still in the channel, and each media client in it hears the list.
     */
    private synchronized long bump(long sid) {
        long version = versions.merge(sid, 1L, Long::sum);
        mics(sid).keySet().retainAll(users(sid));
        List<MicUserInfo> micList = micUsers(sid);
        for (MediaClient client : clients(sid).values()) {
            client.onMicList(sid, version, micList);
        }
        return version;
    }

    /** The server that holds channel {@code sid}, or null: where a media client finds its channel. */
    public static LbsServer holding(long sid) {
        return servers.get(sid);
    }

    /** The users on the mic list of channel {@code sid}. */
    public List<MicUserInfo> micUsers(long sid) {
        return new ArrayList<>(mics(sid).values());
    }

    /** A media client connects to channel {@code sid} for {@code uid}: off the mic list until it takes a seat. */
    public void connectMedia(long sid, long uid, MediaClient client) {
        clients(sid).put(uid, client);
        mics(sid).remove(uid);
        bump(sid);
    }

    public void disconnectMedia(long sid, long uid) {
        clients(sid).remove(uid);
    }

    /** The media client of {@code uid} takes a seat with its mute flags, or leaves it: the new version. */
    public long enableMic(long sid, long uid, boolean onMic, int flags, String extraInfo) {
        if (onMic) {
            mics(sid).put(uid, micUser(uid, flags, extraInfo));
        } else {
            mics(sid).remove(uid);
        }
        return bump(sid);
    }

    public void close() throws IOException {
        servers.values().removeIf(server -> server == this);
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "LbsServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] lenBytes = new byte[4];
            while (true) {
                in.readFully(lenBytes);
                int len = ByteBuffer.wrap(lenBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (len < AudioCommandDispatcher.FRAME_HEADER_SIZE) {
                    return;
                }
                ByteBuffer frame = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
                frame.put(lenBytes).rewind();
                in.readFully(frame.array(), 4, len - 4);
                BaseResponse res = answer(AudioCommandDispatcher.getUri(frame), frame);
                if (res != null) {
                    ByteBuffer reply = AudioCommandDispatcher.toFrame(res.uri(), res);
                    out.write(reply.array(), 0, reply.limit());
                    out.flush();
                }
            }
        } catch (Exception e) {
            // the client closed the link, or sent what no request class reads: drop the connection
        }
    }

    private static <T extends BaseRequest> T read(ByteBuffer frame, T req) throws Exception {
        AudioCommandDispatcher.fromFrame(frame, req);
        return req;
    }

    private static <T extends BaseResponse> T reply(BaseRequest req, T res, int resCode) {
        res.setSeq(req.seq());
        res.resCode = resCode;
        return res;
    }

    /** The response to the request in {@code frame}, or null for a URI this server doesn't serve. */
    BaseResponse answer(int uri, ByteBuffer frame) throws Exception {
        switch (uri) {
            case JoinChannelReq.URI:
                return join(read(frame, new JoinChannelReq()));
            case RegetChannelReq.URI: {
                RegetChannelReq req = read(frame, new RegetChannelReq());
                RegetChannelRes res = reply(req, new RegetChannelRes(), 200);
                res.sid = req.sid;
                res.mediaProxyInfos.add(loopback(mediaPort));
                res.videoProxyInfos.add(loopback(videoPort));
                return res;
            }
            case LeaveChannelReq.URI: {
                LeaveChannelReq req = read(frame, new LeaveChannelReq());
                if (users(req.sid).remove(req.uid)) {
                    bump(req.sid);
                }
                return reply(req, new LeaveChannelRes(), 200);
            }
            case RenewTokenReq.URI: {
                // an empty token is refused
                RenewTokenReq req = read(frame, new RenewTokenReq());
                RenewTokenRes res = reply(req, new RenewTokenRes(), req.token.isEmpty() ? TOKEN_REFUSED : 200);
                res.tokenRemainSeconds = req.token.isEmpty() ? 0 : TOKEN_SECONDS;
                return res;
            }
            case RegisterAccountRequest.URI: {
                RegisterAccountRequest req = read(frame, new RegisterAccountRequest());
                long uid = uidOf(req.userAccount);
                accounts.put(uid, req.userAccount);
                return user(reply(req, new RegisterAccountResponse(), 200), uid);
            }
            case QueryAccountRequest.URI: {
                QueryAccountRequest req = read(frame, new QueryAccountRequest());
                long uid = uidOf(req.userAccount);
                return user(reply(req, new QueryAccountResponse(), accounts.containsKey(uid) ? 200 : 404), uid);
            }
            case QueryUidRequest.URI: {
                QueryUidRequest req = read(frame, new QueryUidRequest());
                return user(reply(req, new QueryUidResponse(), accounts.containsKey(req.uid) ? 200 : 404), req.uid);
            }
            case QueryUidListRequest.URI: {
                QueryUidListRequest req = read(frame, new QueryUidListRequest());
                QueryUidListResponse res = reply(req, new QueryUidListResponse(), 200);
                for (Long uid : req.uidList) {
                    if (accounts.containsKey(uid)) {
                        res.userInfoList.add(new UserInfo(uid, accounts.get(uid)));
                    }
                }
                return res;
            }
            case TokenRequest.URI: {
                TokenRequest req = read(frame, new TokenRequest());
                TokenResponse res = reply(req, new TokenResponse(), 200);
                res.token = sha256Hex(req.appId + "|" + req.appCert + "|" + req.channelName + "|" + req.uid);
                return res;
            }
            case PullConfigRequest.URI: {
                PullConfigRequest req = read(frame, new PullConfigRequest());
                String config = configs.get(req.configFlag);
                PullConfigResponse res = reply(req, new PullConfigResponse(), config == null ? 404 : 200);
                res.configData = config == null ? "" : config;
                return res;
            }
            case SetPrivateRoomReq.URI: {
                // only the listed uids (and the one who asks) may stay and join
                SetPrivateRoomReq req = read(frame, new SetPrivateRoomReq());
                Set<Long> white = ConcurrentHashMap.newKeySet();
                white.addAll(req.uids);
                white.addAll(req.whiteUids);
                white.add(req.uid);
                whiteLists.put(req.sid, white);
                if (users(req.sid).retainAll(white)) {
                    bump(req.sid);
                }
                return reply(req, new SetPrivateRoomRes(), 200);
            }
            case SwitchPublicRoomReq.URI: {
                SwitchPublicRoomReq req = read(frame, new SwitchPublicRoomReq());
                whiteLists.remove(req.sid);
                return reply(req, new SwitchPublicRoomRes(), 200);
            }
            case UpdateBlackListReq.URI: {
                UpdateBlackListReq req = read(frame, new UpdateBlackListReq());
                Set<Long> black = blackLists.computeIfAbsent(req.sid, k -> ConcurrentHashMap.newKeySet());
                black.addAll(req.blackUids);
                black.removeAll(req.whiteUids);
                if (users(req.sid).removeAll(black)) {
                    bump(req.sid);
                }
                return reply(req, new UpdateBlackListRes(), 200);
            }
            case KickUserReq.URI: {
                KickUserReq req = read(frame, new KickUserReq());
                Set<Long> kicked = new HashSet<>(req.kickAll != 0 ? users(req.sid) : req.uids);
                kicked.remove(req.uid);
                for (long user : kicked) {
                    MediaClient client = clients(req.sid).remove(user);
                    if (client != null) {
                        client.onKicked(req.sid);
                    }
                }
                if (users(req.sid).removeAll(kicked)) {
                    bump(req.sid);
                }
                return reply(req, new KickUserRes(), 200);
            }
            default:
                return null;
        }
    }

    private JoinChannelRes join(JoinChannelReq req) {
        long now = System.currentTimeMillis();
        long uid = req.uid != 0 ? req.uid : uidOf(req.userAccount);
        long sid = crc(req.channelName);
        Set<Long> white = whiteLists.get(sid);
        int resCode = req.token.isEmpty() ? TOKEN_REFUSED
                : blackLists.getOrDefault(sid, Collections.emptySet()).contains(uid) ? 2
                : white != null && !white.contains(uid) ? 3 : 200;
        JoinChannelRes res = reply(req, new JoinChannelRes(), resCode);
        if (resCode != 200) {
            return res;
        }
        res.uid = uid;
        res.sid = sid;
        // the users on the channel's mic list
        short seat = 0;
        for (MicUserInfo info : micUsers(sid)) {
            res.userNew.put(seat++, info);
            res.mapUscUid2Mic.put(info.uid, accounts.getOrDefault(info.uid, ""));
        }
        // the version of the list answered, which the joining user isn't on yet
        res.version = versions.getOrDefault(sid, 0L);
        servers.put(sid, this);
        if (users(sid).add(uid)) {
            mics(sid).put(uid, micUser(uid, 0, ""));
            bump(sid);
        }
        long created = channelCreated.computeIfAbsent(sid, k -> now);
        res.channelName = req.channelName;
        res.cookie = (req.channelName + "#" + res.uid).getBytes(StandardCharsets.UTF_8);
        res.timestamp = (int) (now / 1000);
        res.sidTimestamp = (int) (created / 1000);
        res.tokenRemainSeconds = TOKEN_SECONDS;
        res.mediaProxyInfos.add(loopback(mediaPort));
        res.videoProxyInfos.add(loopback(videoPort));
        res.appidStr = req.appId;
        res.sidInfo = "";
        res.reportInterval = 3;
        res.extraLongA = created;
        res.extraLongB = now;
        return res;
    }

    private static MicUserInfo micUser(long uid, int flags, String name) {
        MicUserInfo info = new MicUserInfo();
        info.uid = uid;
        info.flags = flags;
        info.role = 1;
        info.name = name;
        return info;
    }

    private UserAccountResponse user(UserAccountResponse res, long uid) {
        res.uid = uid;
        res.userAccount = accounts.getOrDefault(uid, "");
        return res;
    }

    private static IpInfo loopback(short port) {
        IpInfo ip = new IpInfo();
        ip.ip = LOOPBACK_IP;
        ip.tcpPorts.add(port);
        ip.udpPorts.add(port);
        return ip;
    }

    /** A positive 32-bit number derived from {@code name}: the uid of an account, the sid of a channel. */
    static long crc(String name) {
        CRC32 crc = new CRC32();
        crc.update((name == null ? "" : name).getBytes(StandardCharsets.UTF_8));
        return (crc.getValue() & 0x7FFFFFFFL) | 1L;
    }

    private static long uidOf(String account) {
        return crc("account:" + account);
    }

    private static String sha256Hex(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
