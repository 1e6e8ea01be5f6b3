package quariza.discordlogs.client;

import java.nio.file.Path;

public final class LogCollectorExample {
    public static void main(String[] args) throws Exception {
        var gameDir = Path.of(args[0]);
        LogCollector.Cursor cursor = null;
        while (true) {
            var batch = LogCollector.collect(gameDir, cursor);
            cursor = batch.cursor();
            if (!batch.files().isEmpty()) System.out.println(batch.files());
            Thread.sleep(5000);
        }
    }
}
