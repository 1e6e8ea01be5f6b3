package quariza.discordlogs.client;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogCollectorTest {
    @TempDir Path dir;

    private Path write(String name, String text) throws IOException {
        var file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    private static String only(LogCollector.Batch batch, String name) {
        assertEquals(1, batch.files().size());
        var file = batch.files().get(0).getAsJsonObject();
        assertEquals(name, file.get("name").getAsString());
        return file.get("text").getAsString();
    }

    @Test
    void latestLogIsReadOnceInWholeLinesFromTheCursor() throws IOException {
        assertTrue(LogCollector.collect(dir, null).files().isEmpty());
        var log = write("logs/latest.log", "one\ntwo\nthr");
        var batch = LogCollector.collect(dir, null);
        assertEquals("one\ntwo\n", only(batch, "latest.log"));
        Files.writeString(log, "ee\nfour\n", StandardOpenOption.APPEND);
        batch = LogCollector.collect(dir, batch.cursor());
        assertEquals("three\nfour\n", only(batch, "latest.log"));
        batch = LogCollector.collect(dir, batch.cursor());
        assertTrue(batch.files().isEmpty());
        var replacement = write("logs/next.log", "a new log, longer than the old one\n");
        Files.move(replacement, log, StandardCopyOption.REPLACE_EXISTING);
        assertEquals("a new log, longer than the old one\n", only(LogCollector.collect(dir, batch.cursor()), "latest.log"));
    }

    @Test
    void newestCrashReportOfTheWeekIsSentOnce() throws IOException {
        var now = System.currentTimeMillis();
        Files.setLastModifiedTime(write("crash-reports/crash-old.txt", "old\n"), FileTime.fromMillis(now - 8L * 24 * 3600_000));
        var batch = LogCollector.collect(dir, null);
        assertTrue(batch.files().isEmpty());
        Files.setLastModifiedTime(write("crash-reports/crash-a.txt", "newest\nlast line"), FileTime.fromMillis(now - 1000));
        Files.setLastModifiedTime(write("crash-reports/crash-b.txt", "older\n"), FileTime.fromMillis(now - 60_000));
        batch = LogCollector.collect(dir, batch.cursor());
        assertEquals("newest\nlast line", only(batch, "crash-report.txt"));
        assertTrue(LogCollector.collect(dir, batch.cursor()).files().isEmpty());
    }

    @Test
    void chatCredentialsPathsAndAddressesAreRedacted() throws IOException {
        write("logs/latest.log", String.join("\n",
                "[Render thread/INFO]: [CHAT] <alice> hello",
                "issued command: /login hunter2",
                "auth Bearer abc.def and --accessToken xyz123",
                "config password=hunter2 kept",
                "loading /home/alice/.minecraft and C:\\Users\\Bob\\AppData",
                "connecting to 203.0.113.7:25565",
                "token eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0.c2lnbmF0dXJl",
                "plain line", ""));
        assertEquals(String.join("\n",
                "[chat omitted]",
                "[chat omitted]",
                "auth [credential redacted] and [credential redacted]",
                "config password=[redacted] kept",
                "loading [user]/.minecraft and [user]\\AppData",
                "connecting to [ip]:25565",
                "token [credential redacted]",
                "plain line", ""), only(LogCollector.collect(dir, null), "latest.log"));
    }

    @Test
    void oversizedLogComesBackAsItsTail() throws IOException {
        var lines = new StringBuilder();
        for (int i = 0; i < 30_000; i++) lines.append("line ").append(i).append('\n');
        write("logs/latest.log", lines.toString());
        var text = only(LogCollector.collect(dir, null), "latest.log");
        assertTrue(text.matches("(?s)\\[earlier lines omitted]\nline (\\d+)\nline .*"));
        assertTrue(text.endsWith("\nline 29999\n"));
        assertTrue(text.length() <= 256 * 1024 + "[earlier lines omitted]\n".length());
    }

    @Test
    void linkedLogOutsideTheGameDirectoryIsNotRead(@TempDir Path outside) throws IOException {
        Files.createDirectories(dir.resolve("logs"));
        Files.createSymbolicLink(dir.resolve("logs/latest.log"), Files.writeString(outside.resolve("other.log"), "secret\n"));
        var batch = LogCollector.collect(dir, null);
        assertTrue(batch.files().isEmpty());
        assertEquals(0, batch.cursor().offset());
    }
}
