/*
 * An immutable value for one proxy endpoint and its optional credentials. It travels between
 * components as a Parcelable and converts to and from the URL string that ProxyConfig.parseUrl
 * reads. validCheck guards its use: it rejects unknown protocols, empty addresses and out-of-range
 * ports, with messages fit to show the user.
 */
package com.jalvator.proxyconnector.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * A proxy as the user enters it.
 */
public class Proxy implements Parcelable {
    private final String protocol;
    private final String address;
    private final int port;
    private final String username;
    private final String password;

    public Proxy(String protocol, String address, int port, String username, String password) {
        this.protocol = protocol;
        this.address = address;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Throws, with the reason, when the proxy can't be used.
     */
    public void validCheck() {
        // The match is exact and case-sensitive, so "HTTP" fails; a null protocol also fails.
        if (!Arrays.asList("http", "https", "socks4", "socks5").contains(protocol)) {
            throw new IllegalArgumentException("Unsupported protocol: " + protocol);
        }
        // TextUtils.isEmpty treats null and "" the same.
        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("The proxy address is empty");
        }
        // Port 0, which ProxyStore uses when nothing is saved, fails here.
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("The proxy port must be from 1 to 65535");
        }
    }

    /**
     * protocol://[username:password@]address:port, with the credentials URL-encoded.
     */
    public String toUrl() {
        String credentials = "";
        // Credentials are written when either part is non-empty, so a user with an empty password
        // gives "user:@".
        if (!TextUtils.isEmpty(username) || !TextUtils.isEmpty(password)) {
            credentials = encode(username) + ":" + encode(password) + "@";
        }
        return protocol + "://" + credentials + address + ":" + port;
    }

    private static String encode(String value) {
        try {
            // Null becomes "". Form encoding turns a space into '+', and URLDecoder in parseUrl
            // turns it back.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR.
        dest.writeString(protocol);
        dest.writeString(address);
        dest.writeInt(port);
        dest.writeString(username);
        dest.writeString(password);
    }

    public static final Creator<Proxy> CREATOR = new Creator<Proxy>() {
        @Override
        public Proxy createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the fields are read back in the order
            // writeToParcel wrote them.
            return new Proxy(in.readString(), in.readString(), in.readInt(), in.readString(), in.readString());
        }

        @Override
        public Proxy[] newArray(int size) {
            return new Proxy[size];
        }
    };
}
