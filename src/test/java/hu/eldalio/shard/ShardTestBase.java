package hu.eldalio.shard;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts Shard the way the stand-in server's start does: its classes folder as the plugin file, a
 * fresh data folder, and one joined op player, Steve. Every log line of the plugin is kept in logs.
 */
abstract class ShardTestBase {
    @TempDir
    Path folder;
    Server server;
    Shard shard;
    Player steve;
    final List<String> logs = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        server = new Server(folder.toFile());
        shard = (Shard) server.load(new File("target/classes"));
        shard.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                logs.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        server.enable(shard);
        steve = server.join("Steve");
        server.tick();
    }

    @AfterEach
    void stopServer() throws InterruptedException {
        server.stop();
    }

    File data(String path) {
        return folder.resolve("plugins/Shard").resolve(path).toFile();
    }

    /** Runs a command line as the sender and returns what the sender was told. */
    List<String> run(CommandSender sender, String line) {
        List<String> received = sender instanceof Player player ? player.getReceived() : server.getConsole().getReceived();
        int before = received.size();
        server.dispatch(sender, line);
        return List.copyOf(received.subList(before, received.size())).stream().map(text -> text.replaceAll("\u00A7.", "")).toList();
    }

    /** Sets config.yml keys in pairs (key, value, ...); commands that reload pick them up. */
    void configure(Object... pairs) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data("config.yml"));
        for (int index = 0; index < pairs.length; index += 2) {
            config.set((String) pairs[index], pairs[index + 1]);
        }
        config.save(data("config.yml"));
    }

    /** Points the pack web server at a free loopback port. */
    int usePackServer() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        configure("pack.server.bind-address", "127.0.0.1", "pack.server.port", port);
        return port;
    }
}
