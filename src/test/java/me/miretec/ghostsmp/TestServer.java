package me.miretec.ghostsmp;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandinServer;

/**
 * Boots the stand-in server in-process with the plug-in from the test class path (its real
 * plugin.yml and config.yml), in the folder a test gives it, and drives it with console lines.
 */
public final class TestServer implements AutoCloseable {

    private final File folder;
    private final List<String> output = new ArrayList<>();
    private StandinServer server;

    public TestServer(File folder) {
        this.folder = folder;
        start();
    }

    private void start() {
        this.server = new StandinServer(this.folder, line -> {
            synchronized (this.output) {
                this.output.add(line);
            }
        });
        try {
            this.server.loadPlugin(TestServer.class.getClassLoader());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Runs the lines in order and returns what was printed while they ran.
     */
    public List<String> run(String... lines) {
        int from;
        synchronized (this.output) {
            from = this.output.size();
        }
        for (String line : lines) {
            this.server.handle(line);
        }
        synchronized (this.output) {
            return new ArrayList<>(this.output.subList(from, this.output.size()));
        }
    }

    /**
     * Every line printed since the first start, the enable log included.
     */
    public List<String> output() {
        synchronized (this.output) {
            return new ArrayList<>(this.output);
        }
    }

    public StandinServer server() {
        return this.server;
    }

    /**
     * Stops the server (onDisable saves) and boots a new one on the same folder.
     */
    public void restart() {
        this.server.stop();
        start();
    }

    @Override
    public void close() {
        this.server.stop();
    }

    public File dataFolder() {
        return this.server.getPlugins().get(0).getDataFolder();
    }

    public YamlConfiguration yaml(String fileName) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(new File(dataFolder(), fileName));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (InvalidConfigurationException exception) {
            throw new IllegalStateException(exception);
        }
        return yaml;
    }
}
