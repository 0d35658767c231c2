/*
 * Handles /assistance. "reload" re-reads the config for senders with permission, while other
 * arguments from a player form a question. On the main thread the question passes length,
 * provider, key and cooldown checks. It is then sent to the AI on a background thread, and the
 * answer comes back on the server thread. One AIService and one CooldownManager are shared by all
 * players.
 */
package org.selvira.serverassistantai.command;

import java.util.concurrent.CompletableFuture;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.selvira.serverassistantai.ai.AIService;
import org.selvira.serverassistantai.ai.CooldownManager;
import org.selvira.serverassistantai.ai.provider.AIProvider;
import org.selvira.serverassistantai.message.MessageUtil;

public class AssistanceCommand implements CommandExecutor {

    private final JavaPlugin plugin;
    private final AIService aiService;
    private final CooldownManager cooldownManager;

    public AssistanceCommand(JavaPlugin plugin) {
        this.plugin = plugin;
        this.aiService = new AIService(plugin);
        this.cooldownManager = new CooldownManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before the player test so the console can reload too.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("serverassistant.reload")) {
                MessageUtil.send(sender, "message.reload-no-permission");
                return true;
            }

            // Nothing else needs rebuilding, because the provider and knowledge file are read
            // fresh for each question.
            plugin.reloadConfig();
            MessageUtil.send(sender, "message.reload-success");
            return true;
        }

        if (!(sender instanceof Player player)) {
            MessageUtil.send(sender, "message.player-only");
            return true;
        }

        if (args.length == 0) {
            MessageUtil.send(player, "message.usage");
            return true;
        }

        // The length limit counts the joined text, e.g. args [how, to, claim] give 12 characters.
        String question = String.join(" ", args).trim();

        int maxQuestionLength = plugin.getConfig().getInt("assistant.max-prompt-length", 300);
        if (question.length() > maxQuestionLength) {
            MessageUtil.send(player, "message.prompt-too-long",
                    "%max%", String.valueOf(maxQuestionLength));
            return true;
        }

        // resolve the configured provider (rejects an unknown name)
        AIProvider provider = aiService.createProvider();
        if (provider == null) {
            plugin.getLogger().warning("Unknown ai.provider \""
                    + plugin.getConfig().getString("ai.provider")
                    + "\". Use gemini, claude or openai.");
            MessageUtil.send(player, "message.invalid-provider");
            return true;
        }
        if (!provider.isConfigured()) {
            MessageUtil.send(player, "message.no-api-key",
                    "%provider%", provider.getName());
            return true;
        }

        // Reached only after every other check passes, so a rejected question never starts a
        // cooldown.
        long cooldownSeconds = plugin.getConfig().getLong("ai.cooldown", 3);
        long remainingCooldown = cooldownManager.getRemaining(player.getUniqueId(), cooldownSeconds);

        if (remainingCooldown > 0) {
            MessageUtil.send(player, "message.cooldown",
                    "%seconds%", String.valueOf(remainingCooldown));
            return true;
        }

        // Started before the request is sent, so repeats are blocked while the AI answers; a
        // failed answer still leaves the cooldown running.
        cooldownManager.start(player.getUniqueId());
        player.sendActionBar(MessageUtil.get("message.thinking"));

        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return aiService.ask(provider, question);
                    } catch (Exception exception) {
                        plugin.getLogger().warning("Failed to get AI response: " + exception);
                        // A failure becomes null, so the player sees a generic error while the
                        // details go to the log.
                        return null;
                    }
                })
                .thenAccept(response -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (response == null || response.isBlank()) {
                        MessageUtil.send(player, "message.error");
                        return;
                    }

                    MessageUtil.send(player, "message.response",
                            "%response%", response);
                }));

        return true;
    }
}
