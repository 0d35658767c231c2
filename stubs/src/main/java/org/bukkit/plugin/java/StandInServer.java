package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Paper server: loads one plugin as Paper does and reads console lines, where one
 * starting with "/" is typed by a player without permissions; "stop" or the end of input stops.
 */
public final class StandInServer implements Server, BukkitScheduler {

    private final BlockingQueue<Runnable> mainThread = new LinkedBlockingQueue<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PrintStream out;
    private final JavaPlugin plugin;
    private final CommandSender console = new Sender("Console");
    private final Player player = new StandInPlayer();
    private boolean stopped;

    @SuppressWarnings("unchecked")
    public StandInServer(File pluginJar, File pluginsFolder, PrintStream out) throws Exception {
        this.out = out;
        ClassLoader loader = new URLClassLoader(new URL[] {pluginJar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        ((Map<String, ?>) description.get("commands")).keySet().forEach(label -> commands.put(label, new PluginCommand()));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.server = this;
        plugin.dataFolder = new File(pluginsFolder, name);
        plugin.commands = commands;
        plugin.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
        };
        plugin.onEnable();
    }

    public void type(String line) {
        CommandSender sender = line.startsWith("/") ? player : console;
        String[] words = line.substring(sender == player ? 1 : 0).split(" ");
        // Only labels from plugin.yml, lowercased, are found. Aliases and plugin-prefixed labels,
        // which Paper accepts, print "Unknown command." here.
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (sender == console && line.equals("stop")) {
            stopped = true;
            plugin.onDisable();
        } else if (command == null) {
            out.println("Unknown command.");
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** Runs the next main-thread task, waiting for it up to the timeout; false if none came. */
    public boolean runNextTask(long timeoutMillis) throws InterruptedException {
        Runnable task = mainThread.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        if (task != null) {
            task.run();
        }
        return task != null;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        // Queued tasks run only when runNextTask takes them, not on the next server tick as on
        // Paper.
        mainThread.add(task);
        return new BukkitTask() {
        };
    }

    /** Usage, from the server's folder: java org.bukkit.plugin.java.StandInServer PLUGIN.jar */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args[0]), new File("plugins"), System.out);
        Thread consoleReader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().map(String::strip)
                    .filter(line -> !line.isEmpty()).forEach(line -> server.mainThread.add(() -> server.type(line)));
            server.mainThread.add(() -> server.type("stop"));
        });
        consoleReader.setDaemon(true);
        consoleReader.start();
        while (!server.stopped) {
            server.runNextTask(Long.MAX_VALUE);
        }
    }

    private class Sender implements CommandSender {

        private final String name;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public boolean hasPermission(String permission) {
            // The player is refused every permission and the console granted every one. On Paper a
            // player's result depends on operator status and permission defaults.
            return !(this instanceof Player);
        }

        @Override
        public void sendMessage(Component message) {
            out.println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
        }

        @Override
        public void sendActionBar(Component message) {
            new Sender(name + " action bar").sendMessage(message);
        }
    }

    private final class StandInPlayer extends Sender implements Player {

        StandInPlayer() {
            super("Player");
        }

        @Override
        public UUID getUniqueId() {
            return new UUID(0, 1);
        }
    }
}
