/*
 * Collects static helpers the SDK shares across its parts. The main group is a little-endian
 * marshalling scheme: sizeOf* works out sizes, put* writes, get* reads, and toFrame and fromFrame
 * wrap a body in a length and URI header. Senders compute size() first, allocate exactly that
 * much, then marshal into it, so the sizes and the writers have to agree type for type. The rest
 * covers the process-wide request sequence, small file, cache and zip helpers, server list
 * formatting, I420 texture upload, and the reporting of config pull stages to the statistics
 * manager.
 */
package app.audio2;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.context.AppContextHolder;
import app.device.DeviceIdUtils;
import app.proto.Marshallable;
import app.stat.core.ApplloStatData;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.libreport.proto.ImmediateLibEventConstant;
import sg.bigo.opensdk.libreport.proto.ImmediateLibOpenEvent;
import sg.bigo.opensdk.libreport.proto.LibOpenEvents;
import sg.bigo.opensdk.libreport.proto.ParamInfo;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.rtm.IpInfo;

/**
 * The SDK's shared helpers: native library loading, the protocol's marshal helpers and the
 * file helpers that the other parts call.
 */
public class AudioCommandDispatcher {
  /**
   * Created eagerly; its only instance method is loadLibrary(Context, String).
   */
  public static final AudioCommandDispatcher INSTANCE = new AudioCommandDispatcher();

  public static AudioCommandDispatcher getInstance() {
    return INSTANCE;
  }

  /** Loads a native library; failing loads are reported as UnsatisfiedLinkError, as by the host. */
  public static void loadLibrary(String name) {
    System.loadLibrary(name);
  }

  /**
   * Ignores the context and loads by name through the static method.
   */
  public void loadLibrary(Context context, String name) {
    loadLibrary(name);
  }

  // ---- library loading and device (audio) ----

  /** This device's id, which the media engines send along when they join. */
  public static String getDeviceId() {
    // Reads the context from AppContextHolder, which has to be set before the first call.
    return DeviceIdUtils.getDeviceId(AppContextHolder.context);
  }

  // ---- marshal helpers (protocol) ----
  // Wire forms: String as u16 byte count + UTF-8; byte[] as u32 count + bytes; collections and
  // maps as u32 element count, then the elements (map: key, value). All little-endian.

  private static final AtomicInteger SEQUENCE = new AtomicInteger();

  /** The next request sequence number of this process (never 0, which means unset). */
  public static int getSequence() {
    // The counter is process-wide and thread-safe. Once it passes Integer.MAX_VALUE it wraps to
    // negative values, which are returned as they are; only 0 is skipped. From -1, the first
    // increment gives 0 and the second gives 1.
    int seq = SEQUENCE.incrementAndGet();
    return seq != 0 ? seq : SEQUENCE.incrementAndGet();
  }

  /** A frame is u32 total length (this header included), u32 uri, then the marshalled body. */
  public static final int FRAME_HEADER_SIZE = 8;

  public static ByteBuffer toFrame(int uri, Marshallable body) {
    // The buffer is sized from body.size(), so size() must match what marshall writes. A body of
    // 12 bytes gives a 20-byte frame whose first int is 20. Writing more than size() throws
    // BufferOverflowException.
    int len = FRAME_HEADER_SIZE + body.size();
    ByteBuffer frame = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
    frame.putInt(len);
    frame.putInt(uri);
    body.marshall(frame);
    // After flip the frame sits at position 0 with its limit at the end of what was written, ready
    // to read or send.
    frame.flip();
    return frame;
  }

  /** Reads the body of {@code frame} into {@code body}; the frame's own position is untouched. */
  public static void fromFrame(ByteBuffer frame, Marshallable body) throws InvalidProtocolData {
    // The duplicate has its own position and order over the same bytes, so the caller's buffer is
    // left as it was; the order is set explicitly on the copy.
    ByteBuffer in = frame.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    // The 8 header bytes are skipped, not checked, so the stored length and URI play no part in
    // reading the body.
    in.position(frame.position() + FRAME_HEADER_SIZE);
    body.unmarshall(in);
  }

  /** The URI of a frame: the u32 after the frame's u32 length (absolute read, position untouched). */
  public static int getUri(ByteBuffer frame) {
    // An absolute read in the buffer's own order, so the buffer must already be little-endian, as
    // toFrame's frames are; a big-endian buffer returns the URI byte-swapped.
    return frame.getInt(frame.position() + 4);
  }

  public static int sizeOf(String s) {
    // Counts UTF-8 bytes, not chars: "ab" gives 4, "é" also gives 4, and null gives 2, since
    // putString writes a zero count for it.
    return 2 + (s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length);
  }

  public static int sizeOf(byte[] b) {
    // Null takes 4 bytes, the zero count that putBytes writes for it.
    return 4 + (b == null ? 0 : b.length);
  }

  public static int sizeOf(Collection<?> c) {
    // A null collection is 4 bytes, its zero count. A list of two Longs is 4 + 8 + 8 = 20.
    int size = 4;
    if (c != null) {
      for (Object o : c) {
        size += sizeOfElement(o);
      }
    }
    return size;
  }

  public static int sizeOf(Map<?, ?> m) {
    int size = 4;
    if (m != null) {
      for (Map.Entry<?, ?> e : m.entrySet()) {
        // Keys and values are sized the same way as elements: {1: "ab"} gives 4 + 4 + 4 = 12.
        size += sizeOfElement(e.getKey()) + sizeOfElement(e.getValue());
      }
    }
    return size;
  }

  /**
   * The widths match putElement exactly. A Boolean takes one byte, and null or any unsupported
   * type throws IllegalArgumentException, so the size check fails the same way the write would.
   */
  private static int sizeOfElement(Object o) {
    if (o instanceof Byte || o instanceof Boolean) return 1;
    if (o instanceof Short) return 2;
    if (o instanceof Integer || o instanceof Float) return 4;
    if (o instanceof Long || o instanceof Double) return 8;
    if (o instanceof String) return sizeOf((String) o);
    if (o instanceof byte[]) return sizeOf((byte[]) o);
    if (o instanceof Marshallable) return ((Marshallable) o).size();
    throw new IllegalArgumentException("can't marshal " + (o == null ? "null" : o.getClass().getName()));
  }

  public static ByteBuffer putString(ByteBuffer out, String s) {
    // Null is written as an empty string, so it reads back as "" rather than null.
    byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    out.putShort((short) b.length);
    return out.put(b);
  }

  public static ByteBuffer putBytes(ByteBuffer out, byte[] b) {
    if (b == null) {
      return out.putInt(0);
    }
    out.putInt(b.length);
    return out.put(b);
  }

  public static String getString(ByteBuffer in) {
    // The count is masked to read as unsigned, from 0 to 65535. It isn't checked against what
    // remains, so a short buffer ends in BufferUnderflowException, not InvalidProtocolData.
    byte[] b = new byte[in.getShort() & 0xFFFF];
    in.get(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  public static byte[] getBytes(ByteBuffer in) throws InvalidProtocolData {
    // A negative count, or one larger than the bytes left, is rejected before anything is
    // allocated: a count of 100 with 10 bytes left throws InvalidProtocolData.
    int len = in.getInt();
    if (len < 0 || len > in.remaining()) {
      throw new InvalidProtocolData("bytes length " + len + " > remaining " + in.remaining());
    }
    byte[] b = new byte[len];
    in.get(b);
    return b;
  }

  public static <T> ByteBuffer putList(ByteBuffer out, Collection<T> c, Class<T> elemClass) {
    // Each element is written by putElement according to its own runtime type.
    return marshallList(out, c, elemClass);
  }

  public static <T> ByteBuffer marshallList(ByteBuffer out, Collection<T> c, Class<T> elemClass) {
    // Null is written as an empty collection, which makes it indistinguishable from one on the
    // reading side.
    if (c == null) {
      return out.putInt(0);
    }
    out.putInt(c.size());
    for (T t : c) {
      putElement(out, t);
    }
    return out;
  }

  public static <K, V> ByteBuffer putMap(ByteBuffer out, Map<K, V> m, Class<V> valueClass) {
    if (m == null) {
      return out.putInt(0);
    }
    out.putInt(m.size());
    // The pairs go out in the map's iteration order, so two maps with equal contents but different
    // orders produce different bytes.
    for (Map.Entry<K, V> e : m.entrySet()) {
      putElement(out, e.getKey());
      putElement(out, e.getValue());
    }
    return out;
  }

  private static void putElement(ByteBuffer out, Object o) {
    // An unsupported element throws only after the earlier elements and the count are already in
    // the buffer.
    if (o instanceof Byte) out.put((Byte) o);
    else if (o instanceof Boolean) out.put((byte) ((Boolean) o ? 1 : 0));
    else if (o instanceof Short) out.putShort((Short) o);
    else if (o instanceof Integer) out.putInt((Integer) o);
    else if (o instanceof Long) out.putLong((Long) o);
    else if (o instanceof Float) out.putFloat((Float) o);
    else if (o instanceof Double) out.putDouble((Double) o);
    else if (o instanceof String) putString(out, (String) o);
    else if (o instanceof byte[]) putBytes(out, (byte[]) o);
    else if (o instanceof Marshallable) ((Marshallable) o).marshall(out);
    else throw new IllegalArgumentException("can't marshal " + (o == null ? "null" : o.getClass().getName()));
  }

  public static <T> void getList(ByteBuffer in, Collection<T> c, Class<T> elemClass) throws InvalidProtocolData {
    unmarshallList(in, c, elemClass);
  }

  public static <T> void unmarshallList(ByteBuffer in, Collection<T> c, Class<T> elemClass) throws InvalidProtocolData {
    // Elements are added to the caller's collection, and whatever it held before is kept.
    int count = readCount(in);
    for (int i = 0; i < count; i++) {
      c.add(getElement(in, elemClass));
    }
  }

  public static <K, V> void getMap(ByteBuffer in, Map<K, V> m, Class<K> keyClass, Class<V> valueClass) throws InvalidProtocolData {
    int count = readCount(in);
    for (int i = 0; i < count; i++) {
      K k = getElement(in, keyClass);
      // A repeated key keeps only its last value, because put replaces the earlier one.
      m.put(k, getElement(in, valueClass));
    }
  }

  private static int readCount(ByteBuffer in) throws InvalidProtocolData {
    int count = in.getInt();
    // every element takes at least one byte, so a larger count can only be a broken message
    if (count < 0 || count > in.remaining()) {
      throw new InvalidProtocolData("element count " + count + " > remaining " + in.remaining());
    }
    return count;
  }

  @SuppressWarnings("unchecked")
  private static <T> T getElement(ByteBuffer in, Class<T> cls) throws InvalidProtocolData {
    Object o;
    // The class is picked before reading, so it must be the exact boxed type that was written. Any
    // byte other than 0 reads as true.
    if (cls == Byte.class) o = in.get();
    else if (cls == Boolean.class) o = in.get() != 0;
    else if (cls == Short.class) o = in.getShort();
    else if (cls == Integer.class) o = in.getInt();
    else if (cls == Long.class) o = in.getLong();
    else if (cls == Float.class) o = in.getFloat();
    else if (cls == Double.class) o = in.getDouble();
    else if (cls == String.class) o = getString(in);
    else if (cls == byte[].class) o = getBytes(in);
    else if (Marshallable.class.isAssignableFrom(cls)) {
      Marshallable m;
      try {
        // Marshallable element classes need a no-argument constructor that can be called from
        // here. Any reflective failure is wrapped as InvalidProtocolData.
        m = (Marshallable) cls.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new InvalidProtocolData(e);
      }
      m.unmarshall(in);
      o = m;
    } else {
      throw new InvalidProtocolData("can't unmarshal " + cls.getName());
    }
    return (T) o;
  }

  // cache file of the LBS address cache (NetworkData)

  /** The file {@code name} in directory {@code dir} of the app's files; the directory is made. */
  public static File cacheFile(Context context, String dir, String name) {
    // The result of mkdirs is ignored. If the directory can't be made, the File is still returned,
    // and a later writeBytes reports false.
    File folder = new File(context.getFilesDir(), dir);
    folder.mkdirs();
    return new File(folder, name);
  }

  /** The whole content of {@code file}, or null when it doesn't exist or can't be read. */
  public static byte[] readBytes(File file) {
    // Missing files and directories both give null, just as read errors do, so callers can't tell
    // these cases apart.
    if (!file.isFile()) {
      return null;
    }
    try {
      return Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      return null;
    }
  }

  public static boolean writeBytes(File file, byte[] data) {
    try {
      // Files.write with no options creates the file or cuts an existing one to the new data.
      Files.write(file.toPath(), data);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /** True once after each install or update of the app: caches written by another build are dropped. */
  public static boolean shouldClearCache(Context context) {
    long installed;
    try {
      // lastUpdateTime changes with every install or update. Any failure to read it keeps the
      // caches by returning false.
      installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
    } catch (Exception e) {
      return false;
    }
    SharedPreferences prefs = context.getSharedPreferences("media_lbs", Context.MODE_PRIVATE);
    // The -1 default never matches a real time, so the first call on a device always clears. The
    // new build time is saved with apply, which writes in the background.
    if (prefs.getLong("cache_build", -1) == installed) {
      return false;
    }
    prefs.edit().putLong("cache_build", installed).apply();
    return true;
  }

  // ---- file and zip helpers (log upload) ----

  /**
   * Adds {@code file} to the zip under {@code parentPath + name}: a directory with all its
   * children, a plain file only when the filter accepts it. True when at least one file went in.
   */
  public static boolean addToZip(File file, ZipOutputStream out, String parentPath, String name, FileFilter filter) throws IOException {
    String entryName = parentPath + name;
    if (file.isDirectory()) {
      // Names grow one level per directory: with parentPath "logs/" and name "a", a file b.txt
      // inside a becomes the entry "logs/a/b.txt". A null listing counts as empty, and empty
      // directories get no entry.
      File[] children = file.listFiles();
      boolean added = false;
      if (children != null) {
        for (File child : children) {
          added |= addToZip(child, out, entryName + "/", child.getName(), filter);
        }
      }
      return added;
    }
    // The filter applies only to plain files; directories are always walked.
    if (filter != null && !filter.accept(file)) {
      return false;
    }
    out.putNextEntry(new ZipEntry(entryName));
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[8192];
      // read returns -1 at the end of the file, so the loop stops there.
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
    }
    out.closeEntry();
    return true;
  }

  public static void closeQuietly(Closeable closeable) {
    // Null is allowed, so the helper can be called on streams that were never opened.
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      // nothing more can be done with a stream that fails to close
    }
  }

  // ---- statistics ----

  /** One comparable entry per server (address and ports, as IpInfo prints it); empty for null. */
  public static List<String> transformIpList(List<IpInfo> ipList) {
    // Each entry is IpInfo's string form, and a null element turns into "null".
    List<String> result = new ArrayList<>();
    if (ipList != null) {
      for (IpInfo info : ipList) {
        result.add(String.valueOf(info));
      }
    }
    return result;
  }

  /** The servers of a list on one line, for dumps. */
  public static String formatIpList(List<IpInfo> ipList) {
    // An empty or null list gives "".
    return TextUtils.join(", ", transformIpList(ipList));
  }

  // ---- video ----

  /**
   * Uploads the three planes of an I420 picture into luminance textures (Y full size, U and V
   * half size). {@code ids} holds the three texture ids; an id of -1 (a first call) creates them.
   * Returns the ids in use.
   */
  public static int[] uploadYuvTextures(byte[] y, byte[] u, byte[] v, int width, int height, int[] ids) {
    // Texture ids are reused across calls; a null array, a short one, or a first id of -1 gets new
    // ones. GL calls need a current GL context on the calling thread.
    if (ids == null || ids.length < 3 || ids[0] == -1) {
      ids = new int[3];
      GLES20.glGenTextures(3, ids, 0);
    }
    byte[][] planes = {y, u, v};
    for (int i = 0; i < 3; i++) {
      // Chroma planes are halved with integer division: 640×360 gives Y 230400 bytes and U and V
      // 57600 each, and a width of 641 gives chroma rows 320 wide. Each plane must hold at least
      // w*h bytes, or wrap throws IndexOutOfBoundsException.
      int w = i == 0 ? width : width / 2;
      int h = i == 0 ? height : height / 2;
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[i]);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
          GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
          GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
          GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE,
          GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(planes[i], 0, w * h));
    }
    // Unbinding leaves no texture bound for the GL code that runs next.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    return ids;
  }

  // ---- api (server config pull) ----

  /**
   * Reports one stage of a server config pull (its start or result, as in ApplloStatData) to the
   * statistics as an immediate event.
   */
  public static void dispatch(IAVContext context, ApplloStatData data) {
    ImmediateLibOpenEvent event =
        new ImmediateLibOpenEvent(
            LibOpenEvents.NODE_TYPE.INSTANCE.getOPEN_SDK(),
            ImmediateLibEventConstant.ID.ID_FETCH_APOLLO_CONFIG);
    List<ParamInfo> params = event.getParams();
    // Every stage carries the current uid, the event, the sequence id and the flag.
    params.add(new ParamInfo("uid", context.getMediaSdkState().uid));
    params.add(new ParamInfo("req_event", data.getReqEvent()));
    params.add(new ParamInfo("seqId", data.getSeqId()));
    params.add(new ParamInfo("flag", data.getFlag()));
    // The result code and result are added only when the stage reports them, so a start stage
    // sends without them.
    if (data.getResCodeReported()) {
      params.add(new ParamInfo("res_code", data.getResCode()));
    }
    if (data.getResultReported()) {
      params.add(new ParamInfo("result", data.getResult()));
    }
    context.getStatisticsManager().notifyEventImmediately(event);
  }
}
