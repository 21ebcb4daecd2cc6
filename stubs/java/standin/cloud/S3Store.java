/*
 * Stand-in for Amazon S3 (part of CloudServer): virtual-host buckets <bucket>.s3.amazonaws.com
 * (the data file's s3_buckets, all in its s3_region), the SDK's bucket-region probe, PUT (plain or the AWS SDK's aws-chunked bodies) and GET/HEAD of objects kept in CloudState,
 * signed requests only (an Authorization header, or a presigned URL's signature). Signatures are
 * not checked against keys, and a presigned URL's expiry is not checked (a Robolectric clock
 * is not the wall clock).
 */
package standin.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonPrimitive;

/**
 * Answers S3 requests from objects kept in CloudState, but unlike Amazon S3 it stores no user
 * metadata (x-amz-meta-*) and no Content-Encoding for an object, and it sends no Last-Modified
 * header.
 */
final class S3Store {

    private final CloudState mState;

    S3Store(CloudState state) {
        mState = state;
    }

    /** <bucket>.s3.amazonaws.com, or <bucket>.s3-<region>.amazonaws.com as the SDK's region probe names it. */
    static final Pattern HOST = Pattern.compile("(.+)\\.s3(-[a-z0-9-]+)?\\.amazonaws\\.com");

    void handle(CloudServer.Req req) throws IOException {
        Matcher host = HOST.matcher(req.host);
        host.matches();
        String bucket = host.group(1);
        String key = req.path.startsWith("/") ? req.path.substring(1) : req.path;
        if (!mState.settings.getAsJsonArray("s3_buckets").contains(new JsonPrimitive(bucket))) {
            error(req, 404, "NoSuchBucket", "The specified bucket does not exist");
            return;
        }
        boolean signed = req.header("Authorization") != null
                || req.query.containsKey("X-Amz-Signature") || req.query.containsKey("Signature");
        if (!signed) {
            error(req, 403, "AccessDenied", "Request is not signed");
            return;
        }
        if (key.isEmpty()) {
            // HEAD bucket: the SDK asks where the bucket lives before it signs for that region
            if ("HEAD".equals(req.method)) {
                req.ex.getResponseHeaders().set("x-amz-bucket-region", mState.settings.get("s3_region").getAsString());
                req.send(200, null, null);
            } else {
                // Amazon S3 lists a bucket's objects on a GET with no key; this stub answers 400
                // instead.
                error(req, 400, "InvalidRequest", "No object key");
            }
            return;
        }
        switch (req.method) {
            case "PUT": {
                byte[] data = "aws-chunked".equals(contentEncoding(req)) ? unchunk(req.body) : req.body;
                if (data == null) {
                    error(req, 400, "IncompleteBody", "Bad aws-chunked body");
                    return;
                }
                String md5 = req.header("Content-MD5");
                if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(digest(data)))) {
                    error(req, 400, "BadDigest", "The Content-MD5 you specified did not match what we received.");
                    return;
                }
                String type = req.header("Content-Type");
                synchronized (mState) {
                    mState.objects.put(bucket + "/" + key, new CloudState.S3Object(data, type == null ? "binary/octet-stream" : type));
                }
                req.ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
                req.send(200, null, new byte[0]);
                return;
            }
            case "GET":
            case "HEAD": {
                CloudState.S3Object o;
                synchronized (mState) {
                    o = mState.objects.get(bucket + "/" + key);
                }
                if (o == null) {
                    error(req, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                String type = req.query.getOrDefault("response-content-type", o.contentType);
                req.ex.getResponseHeaders().set("ETag", "\"" + md5(o.data) + "\"");
                if ("HEAD".equals(req.method)) {
                    req.ex.getResponseHeaders().set("Content-Type", type);
                    req.ex.getResponseHeaders().set("Content-Length", String.valueOf(o.data.length));
                }
                // A Range header is ignored here, so the whole object comes back with 200, where
                // Amazon S3 answers 206 with only the range asked for.
                req.send(200, type, o.data);
                return;
            }
            // DELETE gets 405 here, where Amazon S3 removes the object.
            default:
                error(req, 405, "MethodNotAllowed", req.method + " is not served here");
        }
    }

    private static String contentEncoding(CloudServer.Req req) {
        String enc = req.header("Content-Encoding");
        return enc == null ? "" : enc.split(",")[0].trim();
    }

    /** "<hex size>;chunk-signature=...\r\n<data>\r\n" ... up to a chunk of size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            int eol = indexOfCrlf(body, pos);
            if (eol < 0) {
                return null;
            }
            String head = new String(body, pos, eol - pos, StandardCharsets.US_ASCII);
            int size;
            try {
                size = Integer.parseInt(head.split(";")[0].trim(), 16);
            } catch (NumberFormatException e) {
                return null;
            }
            pos = eol + 2;
            if (size == 0) {
                return out.toByteArray();
            }
            if (pos + size > body.length) {
                return null;
            }
            out.write(body, pos, size);
            pos += size + 2;
        }
    }

    private static int indexOfCrlf(byte[] b, int from) {
        for (int i = from; i + 1 < b.length; i++) {
            if (b[i] == '\r' && b[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void error(CloudServer.Req req, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message></Error>";
        req.send(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
}
