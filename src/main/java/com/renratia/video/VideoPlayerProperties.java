/*
 * Holds one immutable set of video playback options, created through the nested Builder or rebuilt
 * from a Parcel so it can be passed between Android components. The Builder collects the values,
 * and build() hands them to a private constructor that copies them into final fields.
 * writeToParcel and the Parcel constructor are a matched pair: both handle the fields in one fixed
 * sequence, and the aspect mode travels as its int code and is mapped back through
 * AspectRatio.from.
 */
package com.renratia.video;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoPlayerProperties implements Parcelable {
    public final String movieUri;
    public final int startPos;
    public final float red;
    public final float green;
    public final float blue;
    public final float alpha;
    public final boolean isAbsolutePath;
    public final boolean showCloseButton;
    public final boolean showUi;
    public final boolean closeOnClick;
    public final boolean closeOnFinish;
    public final boolean removeIntroOverview;
    public final AspectRatio aspectRatio;

    /**
     * Private, so instances come only from Builder.build() or from a Parcel; every builder value
     * is copied, so later builder changes do not affect this object.
     */
    private VideoPlayerProperties(Builder builder) {
        movieUri = builder.movieUri;
        startPos = builder.startPos;
        blue = builder.blue;
        green = builder.green;
        red = builder.red;
        alpha = builder.alpha;
        aspectRatio = builder.aspectRatio;
        isAbsolutePath = builder.isAbsolutePath;
        showCloseButton = builder.showCloseButton;
        showUi = builder.showUi;
        closeOnClick = builder.closeOnClick;
        closeOnFinish = builder.closeOnFinish;
        removeIntroOverview = builder.removeIntroOverview;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write sequence must match the Parcel constructor exactly, because Parcel data
        // carries no field names; note that closeOnClick is written before showUi, unlike the
        // declaration order.
        dest.writeString(movieUri);
        dest.writeInt(startPos);
        dest.writeFloat(red);
        dest.writeFloat(green);
        dest.writeFloat(blue);
        dest.writeFloat(alpha);
        // aspectRatio is never null here: Builder defaults it to ASPECT_FIT and AspectRatio.from
        // never returns null.
        dest.writeInt(aspectRatio.getValue());
        // Each boolean takes one byte, 1 for true and 0 for false; the reader treats any nonzero
        // byte as true.
        dest.writeByte(isAbsolutePath ? (byte) 1 : (byte) 0);
        dest.writeByte(showCloseButton ? (byte) 1 : (byte) 0);
        dest.writeByte(closeOnClick ? (byte) 1 : (byte) 0);
        dest.writeByte(showUi ? (byte) 1 : (byte) 0);
        dest.writeByte(closeOnFinish ? (byte) 1 : (byte) 0);
        dest.writeByte(removeIntroOverview ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields in the same sequence writeToParcel wrote them, including closeOnClick
     * before showUi.
     */
    protected VideoPlayerProperties(Parcel in) {
        movieUri = in.readString();
        startPos = in.readInt();
        red = in.readFloat();
        green = in.readFloat();
        blue = in.readFloat();
        alpha = in.readFloat();
        // An unknown code, for example 0, comes back as ASPECT_FIT rather than failing.
        aspectRatio = AspectRatio.from(in.readInt());
        isAbsolutePath = in.readByte() != 0;
        showCloseButton = in.readByte() != 0;
        closeOnClick = in.readByte() != 0;
        showUi = in.readByte() != 0;
        closeOnFinish = in.readByte() != 0;
        removeIntroOverview = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Parcel looks up this static field to recreate instances; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Creator<VideoPlayerProperties> CREATOR = new Creator<VideoPlayerProperties>() {
        @Override
        public VideoPlayerProperties createFromParcel(Parcel in) {
            return new VideoPlayerProperties(in);
        }

        @Override
        public VideoPlayerProperties[] newArray(int size) {
            return new VideoPlayerProperties[size];
        }
    };

    @Override
    public String toString() {
        // The aspect mode is printed under the label aspectFit, the Builder setter name, not the
        // field name.
        return "VideoPlayerProperties{" +
                "movieUri='" + movieUri + '\'' +
                ", startPos=" + startPos +
                ", red=" + red +
                ", green=" + green +
                ", blue=" + blue +
                ", alpha=" + alpha +
                ", aspectFit=" + aspectRatio +
                ", isAbsolutePath=" + isAbsolutePath +
                ", showCloseButton=" + showCloseButton +
                ", closeOnClick=" + closeOnClick +
                ", showUi=" + showUi +
                ", closeOnFinish=" + closeOnFinish +
                ", removeIntroOverview=" + removeIntroOverview +
                '}';
    }

    /**
     * Each constant carries a stable int code from 1 to 3; that code, not the ordinal, is what
     * goes into a Parcel and what Builder.aspectFit accepts.
     */
    public enum AspectRatio {
        ASPECT_FIT(1),
        ASPECT_FILL(2),
        FILL(3);

        private final int value;

        AspectRatio(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans the constants for a matching code; any code other than 1, 2 or 3 falls through to
         * ASPECT_FIT.
         */
        public static AspectRatio from(int inValue) {
            for (AspectRatio val : AspectRatio.values()) {
                if (val.getValue() == inValue) {
                    return val;
                }
            }

            return ASPECT_FIT;
        }
    }

    /**
     * movieUri is fixed when the builder is created; every setter overwrites one value and returns
     * this for chaining, so a later call to the same setter wins.
     */
    public static class Builder {
        private final String movieUri;

        /**
         * The color channels default to 1.0 and the aspect mode to ASPECT_FIT; startPos defaults
         * to 0 and every flag to false.
         */
        private float red = 1.0f;
        private float green = 1.0f;
        private float blue = 1.0f;
        private float alpha = 1.0f;
        private AspectRatio aspectRatio = AspectRatio.ASPECT_FIT;
        private int startPos = 0;
        private boolean isAbsolutePath = false;
        private boolean showUi = false;
        private boolean showCloseButton = false;
        private boolean closeOnClick = false;
        private boolean closeOnFinish = false;
        private boolean removeIntroOverview = false;

        public Builder(String movieUri) {
            this.movieUri = movieUri;
        }

        /**
         * Channel values are stored as given; no range is enforced here.
         */
        public Builder red(float inRed) {
            red = inRed;
            return this;
        }

        public Builder green(float inGreen) {
            green = inGreen;
            return this;
        }

        public Builder blue(float inBlue) {
            blue = inBlue;
            return this;
        }

        public Builder alpha(float inAlpha) {
            alpha = inAlpha;
            return this;
        }

        public Builder startPos(int inStartPos) {
            startPos = inStartPos;
            return this;
        }

        public Builder showUi(boolean inShowUi) {
            showUi = inShowUi;
            return this;
        }

        public Builder showCloseButton(boolean inShowCloseButton) {
            showCloseButton = inShowCloseButton;
            return this;
        }

        public Builder isAbsolutePath(boolean inIsAbsolutePath) {
            isAbsolutePath = inIsAbsolutePath;
            return this;
        }

        /**
         * Converts the code at once, so aspectFit(2) stores ASPECT_FILL and aspectFit(5) stores
         * ASPECT_FIT.
         */
        public Builder aspectFit(int inAspectFit) {
            aspectRatio = AspectRatio.from(inAspectFit);
            return this;
        }

        public Builder closeOnClick(boolean inCloseOnClick) {
            closeOnClick = inCloseOnClick;
            return this;
        }

        public Builder closeOnFinish(boolean inCloseOnFinish) {
            closeOnFinish = inCloseOnFinish;
            return this;
        }

        public Builder removeIntroOverview(boolean inRemoveIntroOverview) {
            removeIntroOverview = inRemoveIntroOverview;
            return this;
        }

        /**
         * Each call returns a new instance with the current values, so one builder can produce
         * several differing objects.
         */
        public VideoPlayerProperties build() {
            return new VideoPlayerProperties(this);
        }
    }
}
