/*
 * Immutable options for one web view session, built through the nested Builder and passable
 * between components as a Parcelable. The Builder starts with defaults (server precheck and home
 * button parameter on, other flags off, empty callbacks) and build() copies them into final
 * fields. writeToParcel and the Parcel constructor must handle the fields in the same order, since
 * the parcel carries no field names.
 */
package com.renratia.view;

import android.os.Parcel;
import android.os.Parcelable;

public class TocaWebViewProperties implements Parcelable {

    public final String callbackDidAppear;
    /**
     * Method name sent to the TocaGrowTool receiver when a precheck aborts; empty unless the
     * builder sets it.
     */
    public final String callbackDidDisappear;
    /**
     * Boxed flags: the builder setters accept null, but show() and the web client unbox them, so
     * they must be non-null by the time they are read.
     */
    public final Boolean forwardNonHttpLinks;
    public final Boolean precheckServer;
    public final Boolean appendHomeButtonParam;
    public final Boolean startPos;
    public final Boolean nativeCloseButton;
    public final String url;

    private TocaWebViewProperties(Builder builder) {
        callbackDidAppear = builder.callbackDidAppear;
        callbackDidDisappear = builder.callbackDidDisappear;
        forwardNonHttpLinks = builder.forwardNonHttpLinks;
        precheckServer = builder.precheckServer;
        // The builder's shouldAppendHomeButtonParam is stored under the shorter name
        // appendHomeButtonParam.
        appendHomeButtonParam = builder.shouldAppendHomeButtonParam;
        startPos = builder.startPos;
        nativeCloseButton = builder.nativeCloseButton;
        url = builder.url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings use writeString, while flags use writeValue, which records a type tag and so
        // also carries null; the Parcel constructor reads them back with readValue in the same
        // order.
        dest.writeString(this.callbackDidAppear);
        dest.writeString(this.callbackDidDisappear);
        dest.writeValue(this.forwardNonHttpLinks);
        dest.writeValue(this.precheckServer);
        dest.writeValue(this.appendHomeButtonParam);
        dest.writeValue(this.startPos);
        dest.writeValue(this.nativeCloseButton);
        dest.writeString(this.url);
    }

    /**
     * Reads in exactly the writeToParcel order; a new field has to go at the same position in
     * both.
     */
    protected TocaWebViewProperties(Parcel in) {
        this.callbackDidAppear = in.readString();
        this.callbackDidDisappear = in.readString();
        this.forwardNonHttpLinks = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.precheckServer = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.appendHomeButtonParam = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.startPos = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.nativeCloseButton = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.url = in.readString();
    }

    /**
     * Static CREATOR required by the Parcelable contract; createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<TocaWebViewProperties> CREATOR = new Parcelable.Creator<TocaWebViewProperties>() {
        @Override
        public TocaWebViewProperties createFromParcel(Parcel source) {
            return new TocaWebViewProperties(source);
        }

        @Override
        public TocaWebViewProperties[] newArray(int size) {
            return new TocaWebViewProperties[size];
        }
    };

    @Override
    public String toString() {
        return "TocaWebViewProperties{" +
                "callbackDidAppear='" + callbackDidAppear + '\'' +
                ", callbackDidDisappear='" + callbackDidDisappear + '\'' +
                ", forwardNonHttpLinks=" + forwardNonHttpLinks +
                ", precheckServer=" + precheckServer +
                ", appendHomeButtonParam=" + appendHomeButtonParam +
                ", startPos=" + startPos +
                ", nativeCloseButton=" + nativeCloseButton +
                ", url='" + url + '\'' +
                '}';
    }

    /**
     * url is fixed at construction; every other option starts at its default and can be overridden
     * by chained setters, each returning this.
     */
    public static class Builder {

        private String callbackDidAppear = "";
        private String callbackDidDisappear = "";
        private Boolean forwardNonHttpLinks = false;//If true, dispatch non-http URL callbacks to unity
        private Boolean precheckServer = true;
        private Boolean shouldAppendHomeButtonParam = true;
        private Boolean startPos = false;
        private Boolean nativeCloseButton = false;
        private final String url;

        public Builder(String url) {
            this.url = url;
        }

        public Builder callbackDidAppear(String value) {
            callbackDidAppear = value;
            return this;
        }

        public Builder callbackDidDisappear(String value) {
            callbackDidDisappear = value;
            return this;
        }

        public Builder forwardNonHttpLinks(Boolean value) {
            forwardNonHttpLinks = value;
            return this;
        }

        public Builder precheckServer(Boolean value) {
            precheckServer = value;
            return this;
        }

        /**
         * The setter name differs from the field it sets, shouldAppendHomeButtonParam.
         */
        public Builder appendHomeButtonParameter(Boolean value ) {
            shouldAppendHomeButtonParam = value;
            return this;
        }

        public Builder startPos(final Boolean value) {
            startPos = value;
            return this;
        }

        public Builder nativeCloseButton(final Boolean value) {
            nativeCloseButton = value;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current values, so one builder can
         * produce several property sets.
         */
        public TocaWebViewProperties build() {
            return new TocaWebViewProperties(this);
        }

    }
}
