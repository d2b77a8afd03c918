// Part of the stand-in for the object storage client (oracle.cloudstorage.api): a session over a local
// folder. The service URL (file:) names the account folder; containers are its sub-folders and objects
// the files in them. The ETag is the lower-case hex MD5 of an object's data. Headers given on a PUT are
// kept in <container>/.meta/<object>.headers; an object stored with the manifest header answers a GET
// with the objects that start with the manifest's prefix, joined in name order. The account HEAD gives
// the bytes used and, when the folder holds a file .quota with a byte count, that count as the quota.
// Sign-in succeeds with a non-empty user and password and an existing folder.
package oracle.cloudstorage.api.jaxrs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.auth.IAuthReply;
import oracle.cloudstorage.api.auth.IAuthRequestBuilder;
import oracle.cloudstorage.api.auth.ReAuthOnResponseStatus;
import oracle.cloudstorage.api.get.IGetContainerReply;
import oracle.cloudstorage.api.get.IGetRequestBuilder;
import oracle.cloudstorage.api.head.IHeadRequestBuilder;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.put.IPutObjectReply;
import oracle.cloudstorage.api.put.IPutRequestBuilder;
import oracle.cloudstorage.api.retry.RetryException;

class FolderSession implements ISession {

    private static final String QUOTA_FILE = ".quota";
    private static final String META_DIR = ".meta";
    private static final String HEADERS = ".headers";

    /** The account folder, set by a successful sign-in. */
    private volatile Path root;

    @Override
    public IAuthRequestBuilder auth() {
        return new Auth();
    }

    @Override
    public IPutRequestBuilder put() {
        return new Put();
    }

    @Override
    public IGetRequestBuilder get() {
        return new Request(false);
    }

    @Override
    public IHeadRequestBuilder head() {
        return new Request(true);
    }

    @Override
    public void close() {
        root = null;
    }

    private class Auth implements IAuthRequestBuilder {
        private String url, user, password;

        /** A sign-in on a folder never runs out, so there is nothing to renew. */
        @Override
        public IAuthRequestBuilder keepAlive(ReAuthOnResponseStatus keepAlive) {
            return this;
        }

        @Override
        public IAuthRequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * This stub drops service and identityDomain and checks only the user. The real client
         * signs in with all three to name the account.
         */
        @Override
        public IAuthRequestBuilder user(String service, String identityDomain, String user) {
            this.user = user;
            return this;
        }

        @Override
        public IAuthRequestBuilder password(String password) {
            this.password = password;
            return this;
        }

        /**
         * Sign-in here opens no connection: it checks only for a non-empty user and password and
         * that the file: URL names an existing folder. The real client sends the credentials to
         * the service.
         */
        @Override
        public IAuthReply send() {
            if (isEmpty(user) || isEmpty(password)) {
                return new Reply(Status.UNAUTHORIZED);
            }
            Path folder = Paths.get(URI.create(url));
            if (!Files.isDirectory(folder)) {
                return new Reply(Status.NOT_FOUND);
            }
            root = folder;
            return new Reply(Status.OK);
        }
    }

    private class Request implements IGetRequestBuilder, IHeadRequestBuilder {
        private final boolean head;
        private String container, object;

        Request(boolean head) {
            this.head = head;
        }

        @Override
        public Request container(String container) {
            this.container = container;
            return this;
        }

        @Override
        public Request object(String object) {
            this.object = object;
            return this;
        }

        @Override
        public IReply send() {
            Path account = root;
            if (account == null) {
                return new Reply(Status.UNAUTHORIZED);
            }
            try {
                if (container == null) {
                    return headAccount(account);
                }
                Path dir = account.resolve(container);
                if (object == null) {
                    if (!Files.isDirectory(dir)) {
                        return new Reply(Status.NOT_FOUND);
                    }
                    Reply reply = new Reply(Status.OK);
                    if (!head) {
                        reply.objectIds = listObjects(dir);
                    }
                    return reply;
                }
                if (!Files.isRegularFile(dir.resolve(object))) {
                    return new Reply(Status.NOT_FOUND);
                }
                Reply reply = new Reply(Status.OK);
                Properties stored = readHeaders(dir, object);
                for (String name : stored.stringPropertyNames()) {
                    reply.headers.put(name, stored.getProperty(name));
                }
                InputStream data = open(account, dir, object, stored);
                if (head) {
                    reply.headers.put(Header.eTag.getName(), md5(data));
                } else {
                    reply.data = data;
                }
                return reply;
            } catch (IOException e) {
                throw new RetryException(e);
            }
        }

        private IReply headAccount(Path account) throws IOException {
            long used = 0;
            try (Stream<Path> containers = Files.list(account)) {
                for (Path dir : (Iterable<Path>) containers.filter(Files::isDirectory)::iterator) {
                    for (String name : listObjects(dir)) {
                        used += Files.size(dir.resolve(name));
                    }
                }
            }
            Reply reply = new Reply(Status.OK);
            reply.headers.put("X-Account-Bytes-Used", String.valueOf(used));
            Path quota = account.resolve(QUOTA_FILE);
            if (Files.isRegularFile(quota)) {
                reply.headers.put("X-Account-Meta-Quota-Bytes", new String(Files.readAllBytes(quota), StandardCharsets.UTF_8).trim());
            }
            return reply;
        }
    }

    private class Put implements IPutRequestBuilder {
        private final Properties headers = new Properties();
        private String container, object;
        private InputStream data;

        @Override
        public IPutRequestBuilder header(Header.Value header) {
            headers.setProperty(header.header.getName(), header.value);
            return this;
        }

        @Override
        public IPutRequestBuilder container(String container) {
            this.container = container;
            return this;
        }

        @Override
        public IPutRequestBuilder object(String object) {
            this.object = object;
            return this;
        }

        /** The folder keeps data as given; it has no encryption to offer. */
        @Override
        public IPutRequestBuilder encrypt(boolean encrypt) {
            if (encrypt) {
                throw new UnsupportedOperationException("encrypt");
            }
            return this;
        }

        @Override
        public IPutRequestBuilder data(InputStream data) {
            this.data = data;
            return this;
        }

        @Override
        public IPutObjectReply send() {
            Path account = root;
            if (account == null) {
                return new Reply(Status.UNAUTHORIZED);
            }
            Path dir = account.resolve(container);
            try {
                if (object == null) {
                    Files.createDirectories(dir);
                    return new Reply(Status.CREATED);
                }
                if (!Files.isDirectory(dir)) {
                    return new Reply(Status.NOT_FOUND);
                }
                Path meta = Files.createDirectories(dir.resolve(META_DIR));
                Path tmp = Files.createTempFile(meta, "put", ".tmp");
                MessageDigest digest = newMd5();
                try (InputStream in = data == null ? new ByteArrayInputStream(new byte[0]) : new DigestInputStream(data, digest);
                        OutputStream out = Files.newOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf, 0, buf.length)) != -1;) {
                        out.write(buf, 0, n);
                    }
                }
                Path headerFile = meta.resolve(object + HEADERS);
                if (headers.isEmpty()) {
                    Files.deleteIfExists(headerFile);
                } else {
                    try (OutputStream out = Files.newOutputStream(headerFile)) {
                        headers.store(out, null);
                    }
                }
                Files.move(tmp, dir.resolve(object), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                Reply reply = new Reply(Status.CREATED);
                reply.headers.put(Header.eTag.getName(), hex(digest.digest()));
                return reply;
            } catch (IOException e) {
                throw new RetryException(e);
            }
        }
    }

    private static class Reply implements IAuthReply, IGetContainerReply, IPutObjectReply {
        private final Status status;
        private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        private Set<String> objectIds;
        private InputStream data;

        Reply(Status status) {
            this.status = status;
        }

        @Override
        public boolean isSuccessful() {
            return status.isSuccessful();
        }

        @Override
        public String getMessage() {
            return status.toString();
        }

        @Override
        public String getHeader(Header header) {
            return headers.get(header.getName());
        }

        @Override
        public String getHeader(String name) {
            return headers.get(name);
        }

        @Override
        public InputStream getData() {
            return data;
        }

        @Override
        public Set<String> getObjectIds() {
            return objectIds;
        }

        @Override
        public String toString() {
            return status + " " + headers;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The files of a container folder, in name order. */
    private static Set<String> listObjects(Path dir) throws IOException {
        Set<String> names = new TreeSet<String>();
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(Files::isRegularFile).forEach(f -> names.add(f.getFileName().toString()));
        }
        return names;
    }

    private static Properties readHeaders(Path dir, String object) throws IOException {
        Properties headers = new Properties();
        Path file = dir.resolve(META_DIR).resolve(object + HEADERS);
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                headers.load(in);
            }
        }
        return headers;
    }

    /** The object's data; a manifest object gives its segments joined in name order. */
    private static InputStream open(Path account, Path dir, String object, Properties headers) throws IOException {
        String manifest = headers.getProperty(Header.dynamicLargeObjectManifest.getName());
        if (manifest == null) {
            return Files.newInputStream(dir.resolve(object));
        }
        int slash = manifest.indexOf('/');
        Path segmentDir = account.resolve(manifest.substring(0, slash));
        String prefix = manifest.substring(slash + 1);
        List<InputStream> segments = new ArrayList<InputStream>();
        for (String name : listObjects(segmentDir)) {
            if (name.startsWith(prefix)) {
                segments.add(Files.newInputStream(segmentDir.resolve(name)));
            }
        }
        return new SequenceInputStream(Collections.enumeration(segments));
    }

    private static String md5(InputStream data) throws IOException {
        MessageDigest digest = newMd5();
        try (InputStream in = new DigestInputStream(data, digest)) {
            byte[] buf = new byte[8192];
            while (in.read(buf) != -1) {
            }
        }
        return hex(digest.digest());
    }

    private static MessageDigest newMd5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
