package quariza.discordlogs.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.Set;

public final class LogCollector {
    public record Cursor(long offset, Object key, long crashTime) {}
    public record Batch(JsonArray files, Cursor cursor) {}
    private record Part(JsonObject file, long end, Object key) {}

    private static String redact(String input) {
        return input
                .replaceAll("(?im)^.*(?:\\[CHAT\\]|chat message|/(?:login|register|changepassword)\\s).*$", "[chat omitted]")
                .replaceAll("(?i)(?:Bearer\\s+|--accessToken[=\\s]+)\\S+", "[credential redacted]")
                .replaceAll("(?i)([\\\"']?(?:access_?token|refresh_?token|id_?token|client_?token|password|secret|authorization|sessionid)[\\\"']?\\s*[:=]\\s*)(?:\\\"[^\\\"]*\\\"|'[^']*'|[^\\s,;}]+)", "$1[redacted]")
                .replaceAll("(?i)[A-Z]:[\\\\/]Users[\\\\/][^\\\\/\\s]+|/(?:home|Users)/[^/\\s]+", "[user]")
                .replaceAll("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b", "[ip]")
                .replaceAll("\\beyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\b", "[credential redacted]")
                .replace("\u0000", "");
    }

    private static Object key(Path file, BasicFileAttributes attrs, long length) throws IOException {
        if (attrs.fileKey() != null) return attrs.fileKey();
        // Without file keys, a replaced file is told apart by its first bytes
        try (var in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            return new String(in.readNBytes((int) Math.min(length, 64)), StandardCharsets.ISO_8859_1);
        }
    }

    private static Part part(Path root, Path file, String name, int maxBytes, Cursor cursor, boolean finished) throws IOException {
        if (Files.isSymbolicLink(file.getParent()) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || !file.toRealPath().startsWith(root)) return null;
        var attrs = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        // Resume from the cursor only if it still refers to the same file and the file has not shrunk
        long start = cursor != null && Objects.equals(cursor.key(), key(file, attrs, cursor.offset())) && cursor.offset() <= attrs.size()
                ? cursor.offset() : 0;
        if (start == attrs.size()) return new Part(null, start, key(file, attrs, start));
        long from = Math.max(start, attrs.size() - maxBytes);
        boolean truncated = from > 0 && (cursor == null || from != start);
        ByteBuffer data;
        long end;
        try (var channel = Files.newByteChannel(file, Set.of(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS))) {
            channel.position(from);
            data = ByteBuffer.allocate(maxBytes);
            while (data.hasRemaining() && channel.read(data) > 0) {}
            end = channel.position();
        }
        data.flip();
        // Of a file still being written, only send complete lines; a trailing partial line is picked up next time
        int keep = data.limit();
        while (!finished && keep > 0 && data.get(keep - 1) != '\n') keep--;
        if (keep == 0) {
            if (data.limit() < maxBytes) {
                end = from;
                data = ByteBuffer.allocate(0);
            } else data = ByteBuffer.wrap("[oversized line omitted]\n".getBytes(StandardCharsets.UTF_8));
        } else {
            end = from + keep;
            data.limit(keep);
        }
        String text = StandardCharsets.UTF_8.decode(data).toString();
        if (truncated) {
            int newline = text.indexOf('\n');
            text = "[earlier lines omitted]\n" + (newline >= 0 ? text.substring(newline + 1) : "");
        }
        text = redact(text);
        if (text.isBlank()) return new Part(null, end, key(file, attrs, end));
        var entry = new JsonObject();
        entry.addProperty("name", name);
        entry.addProperty("text", text);
        entry.addProperty("modified", attrs.lastModifiedTime().toMillis() / 1000);
        return new Part(entry, end, key(file, attrs, end));
    }

    public static Batch collect(Path path, Cursor cursor) throws IOException {
        Path root = path.toRealPath();
        var files = new JsonArray();
        long offset = cursor == null ? 0 : cursor.offset();
        long crashTime = cursor == null ? 0 : cursor.crashTime();
        Object key = cursor == null ? null : cursor.key();

        Path latest = root.resolve("logs/latest.log");
        if (Files.exists(latest, LinkOption.NOFOLLOW_LINKS)) {
            var part = part(root, latest, "latest.log", 256 * 1024, cursor, false);
            if (part != null) {
                offset = part.end();
                key = part.key();
                if (part.file() != null) files.add(part.file());
            }
        }

        Path crashes = root.resolve("crash-reports");
        if (Files.isDirectory(crashes, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(crashes)) {
            // Pick the newest crash report from the last week that is newer than the last one sent
            Path newest = null;
            long newestTime = crashTime;
            int seen = 0;
            try (var stream = Files.newDirectoryStream(crashes, "crash-*.txt")) {
                for (Path candidate : stream) {
                    if (++seen > 512) break;
                    if (Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS)) {
                        long modified = Files.getLastModifiedTime(candidate, LinkOption.NOFOLLOW_LINKS).toMillis();
                        if (modified > newestTime && modified >= System.currentTimeMillis() - 7L * 24 * 3600_000) {
                            newestTime = modified;
                            newest = candidate;
                        }
                    }
                }
            }
            if (newest != null) {
                var part = part(root, newest, "crash-report.txt", 128 * 1024, null, true);
                if (part != null && part.file() != null) files.add(part.file());
                crashTime = newestTime;
            }
        }
        return new Batch(files, new Cursor(offset, key, crashTime));
    }
}
