/*
 * Describes where one user's video goes in a mixed output: position, size, stacking order, alpha
 * and audio channel, all fixed at construction. An instance can travel through an Android Parcel
 * or be written as a JSON object string for the transcoding user list.
 */
package sg.bigo.opensdk.api.struct;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

@DataClass
public class BigoTranscodingUser implements Parcelable {

    /**
     * Rebuilds instances from a Parcel through the Parcel constructor, as the Parcelable contract
     * requires.
     */
    public static final Creator<BigoTranscodingUser> CREATOR =
            new Creator<BigoTranscodingUser>() {
                @Override
                public BigoTranscodingUser createFromParcel(Parcel in) {
                    return new BigoTranscodingUser(in);
                }

                @Override
                public BigoTranscodingUser[] newArray(int size) {
                    return new BigoTranscodingUser[size];
                }
            };

    public final long mUid;
    public final int mX;
    public final int mY;
    public final int mWidth;
    public final int mHeight;
    public final int mZOrder;
    public final float mAlpha;
    public final int mAudioChannel;

    public BigoTranscodingUser(long uid,
                               int x, int y,
                               int width, int height,
                               int zOrder, float alpha, int audioChannel) {
        mUid = uid;
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        mZOrder = zOrder;
        mAlpha = alpha;
        mAudioChannel = audioChannel;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: long uid, five ints, float
     * alpha, int channel. Changing either side alone misaligns every later field.
     */
    public BigoTranscodingUser(Parcel in) {
        mUid = in.readLong();
        mX = in.readInt();
        mY = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mZOrder = in.readInt();
        mAlpha = in.readFloat();
        mAudioChannel = in.readInt();
    }

    public long getUid() {
        return mUid;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getZOrder() {
        return mZOrder;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public int getAudioChannel() {
        return mAudioChannel;
    }

    @Override
    public String toString() {
        return "TranscodingUser{" +
                "mUid=" + mUid +
                ",mX=" + mX +
                ",mY=" + mY +
                ",mWidth=" + mWidth +
                ",mHeight=" + mHeight +
                ",mZOrder=" + mZOrder +
                ",mAlpha=" + mAlpha +
                ",mAudioChannel=" + mAudioChannel +
                "}";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mUid);
        out.writeInt(mX);
        out.writeInt(mY);
        out.writeInt(mWidth);
        out.writeInt(mHeight);
        out.writeInt(mZOrder);
        out.writeFloat(mAlpha);
        out.writeInt(mAudioChannel);
    }

    /**
     * Uses the short keys w and h for width and height. A user with uid 7 at 0,0 sized 360x640
     * yields an object with uid 7, x 0, y 0, w 360 and h 640, plus zOrder, alpha and channel.
     */
    public String toJsonStr() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", mUid);
            jsonObject.put("x", mX);
            jsonObject.put("y", mY);
            jsonObject.put("w", mWidth);
            jsonObject.put("h", mHeight);
            jsonObject.put("zOrder", mZOrder);
            jsonObject.put("alpha", mAlpha);
            jsonObject.put("channel", mAudioChannel);
            return jsonObject.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
