/*
 * Stand-in for the app's backend and for Alibaba OSS, neither of which can be had here. A program
 * of its own: java stubs/OssServer.java <keystore.p12> <password> <folder>. It serves HTTPS on
 * 127.0.0.1:443; stubs/hosts points the code's host names here.
 * - backend.example: POST /xhttp/dtcorder/akOss issues fresh temporary credentials, for a
 *   non-empty token header only.
 * - <bucket>.oss-cn-hangzhou.aliyuncs.com: a put, and the multipart calls of a resumable upload,
 *   each only with a security token issued here. Objects are stored as <folder>/<bucket>/<key>,
 *   and each part and object is answered with its MD5 ETag.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.*;
import javax.net.ssl.*;

public class OssServer {
    static final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    static final Map<String, SortedMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    static Path folder;

    record Request(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {}

    record Response(int status, String contentType, byte[] body, Map<String, String> headers) {
        Response(int status, String contentType, String body) {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
        }
    }

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, args[1].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        folder = Paths.get(args[2]);
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            Request request;
            while ((request = read(in)) != null) {
                Response response = request.headers().getOrDefault("host", "").startsWith("backend.")
                        ? backend(request) : oss(request);
                write(out, response);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    static Request read(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty()) {
            return null;
        }
        String[] parts = line.split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String header; !(header = readLine(in)).isEmpty(); ) {
            int colon = header.indexOf(':');
            headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        URI uri = URI.create(parts[1]);
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return new Request(parts[0], uri.getPath(), query, headers, body);
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) {
                return null;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    static void write(OutputStream out, Response response) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status() + " " + (response.status() == 200 ? "OK" : "Error") + "\r\n");
        response.headers().put("Content-Type", response.contentType());
        response.headers().put("Content-Length", String.valueOf(response.body().length));
        response.headers().put("x-oss-request-id", random());
        response.headers().forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(response.body());
        out.flush();
    }

    static Response backend(Request request) {
        String token = request.headers().get("token");
        if (!request.method().equals("POST") || !request.path().equals("/xhttp/dtcorder/akOss")) {
            return new Response(404, "application/json", "{}");
        }
        if (token == null || token.isEmpty()) {
            return new Response(401, "application/json", "{\"resultMsg\":\"no token\"}");
        }
        String securityToken = random();
        issuedTokens.add(securityToken);
        String expiration = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString();
        return new Response(200, "application/json", "{\"resultData\":{\"accessKeyId\":\"STS." + random()
                + "\",\"accessKeySecret\":\"" + random() + "\",\"securityToken\":\"" + securityToken
                + "\",\"expiration\":\"" + expiration + "\"}}");
    }

    static Response oss(Request request) throws IOException {
        // Only checks that this server issued the token, and issued tokens never expire. Real OSS
        // also verifies the request signature made with the access key secret, and it rejects a
        // token past its expiration.
        if (!issuedTokens.contains(request.headers().getOrDefault("x-oss-security-token", ""))) {
            return error(403, "InvalidSecurityToken", "The security token you provided is not valid.");
        }
        String host = request.headers().get("host");
        String bucket = host.substring(0, host.indexOf('.'));
        String key = request.path().substring(1);
        String uploadId = request.query().get("uploadId");
        if (request.method().equals("PUT") && uploadId == null) {
            return stored(bucket, key, request.body());
        }
        if (request.method().equals("POST") && request.query().containsKey("uploads")) {
            uploadId = random();
            uploads.put(uploadId, new ConcurrentSkipListMap<>());
            return new Response(200, "application/xml", "<InitiateMultipartUploadResult><Bucket>" + bucket
                    + "</Bucket><Key>" + key + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        }
        SortedMap<Integer, byte[]> parts = uploadId == null ? null : uploads.get(uploadId);
        if (parts == null) {
            return error(404, "NoSuchUpload", "The specified upload does not exist.");
        }
        if (request.method().equals("PUT")) {
            // Any integer part number is accepted here, whereas real OSS allows part numbers only
            // from 1 to 10000.
            parts.put(Integer.parseInt(request.query().get("partNumber")), request.body());
            return tagged(request.body());
        }
        if (request.method().equals("POST")) {
            ByteArrayOutputStream object = new ByteArrayOutputStream();
            // Only the part numbers are read from the completion body. Real OSS also checks each
            // listed ETag against the uploaded part and requires ascending part order, failing
            // with InvalidPart or InvalidPartOrder.
            Matcher partNumber = Pattern.compile("<PartNumber>(\\d+)</PartNumber>")
                    .matcher(new String(request.body(), StandardCharsets.UTF_8));
            while (partNumber.find()) {
                byte[] part = parts.get(Integer.parseInt(partNumber.group(1)));
                if (part == null) {
                    return error(400, "InvalidPart", "Part " + partNumber.group(1) + " was not uploaded.");
                }
                object.write(part);
            }
            uploads.remove(uploadId);
            Response response = stored(bucket, key, object.toByteArray());
            // The ETag returned here is the MD5 of the joined object, whereas real OSS gives a
            // multipart object an ETag that is not the MD5 of its content.
            return new Response(200, "application/xml", ("<CompleteMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                    + "</Key><ETag>" + response.headers().get("ETag") + "</ETag></CompleteMultipartUploadResult>")
                    .getBytes(StandardCharsets.UTF_8), response.headers());
        }
        return error(405, "MethodNotAllowed", "The specified method is not allowed.");
    }

    static Response stored(String bucket, String key, byte[] body) throws IOException {
        Path file = folder.resolve(bucket).resolve(key);
        Files.createDirectories(file.getParent());
        Files.write(file, body);
        return tagged(body);
    }

    /** An empty answer whose ETag header is the MD5 of what was uploaded. */
    static Response tagged(byte[] body) {
        Response response = new Response(200, "application/xml", "");
        response.headers().put("ETag", etag(body));
        return response;
    }

    static Response error(int status, String code, String message) {
        return new Response(status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code
                + "</Code><Message>" + message + "</Message><RequestId>" + random() + "</RequestId><HostId>stand-in</HostId></Error>");
    }

    static String etag(byte[] body) {
        try {
            return "\"" + HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(body)) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
