// Stand-in for the object storage client's header names (oracle.cloudstorage.api.header.Header).
package oracle.cloudstorage.api.header;

public final class Header {

    public static final Header eTag = new Header("ETag");

    /** "container/prefix": a GET of the object gives the prefix's objects joined in name order. */
    public static final Header dynamicLargeObjectManifest = new Header("X-Object-Manifest");

    public static final Header dynamicLargeObjectMd5 = new Header("X-Object-Meta-Md5");

    private final String name;

    private Header(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Value provide(String value) {
        return new Value(this, value);
    }

    /** A header with its value, for a request. */
    public static final class Value {
        public final Header header;
        public final String value;

        Value(Header header, String value) {
            this.header = header;
            this.value = value;
        }
    }
}
