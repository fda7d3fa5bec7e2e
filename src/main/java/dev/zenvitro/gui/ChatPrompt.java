package dev.zenvitro.gui;

import dev.zenvitro.scheduler.Scheduler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Reads a single line of input from a player through chat.
 */
public final class ChatPrompt implements Listener {

    /** Answers longer than this are cut to this length. */
    public static final int MAX_LENGTH = 48;

    private record Pending(Consumer<String> answer, long expires) {
    }

    /**
     * At most one prompt per player; a second ask replaces the first.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    private final Scheduler scheduler;

    public ChatPrompt(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Registers a prompt. The answer is handed over through the scheduler for the player, not on
     * the async chat thread that received it.
     */
    public void ask(Player player, int seconds, Consumer<String> answer) {
        // The long multiply keeps large second counts from overflowing int arithmetic.
        pending.put(player.getUniqueId(), new Pending(answer, System.currentTimeMillis() + seconds * 1000L));
    }

    public boolean waiting(Player player) {
        Pending entry = pending.get(player.getUniqueId());
        return entry != null && entry.expires() > System.currentTimeMillis();
    }

    /**
     * LOWEST runs before other listeners, so the answer is cancelled before they act on it as
     * chat.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Removed before the expiry check, so an expired prompt is also dropped on the player's
        // next message.
        Pending entry = pending.remove(player.getUniqueId());
        if (entry == null) {
            return;
        }
        // An expired prompt must not swallow someone's ordinary message.
        if (entry.expires() < System.currentTimeMillis()) {
            return;
        }
        event.setCancelled(true);
        // Colours are stripped and runs of spaces collapsed: "  a   b " becomes "a b". The length
        // cap applies after this.
        String answer = ChatColor.stripColor(event.getMessage()).replaceAll(" +", " ").trim();
        if (answer.length() > MAX_LENGTH) {
            answer = answer.substring(0, MAX_LENGTH);
        }
        // A final copy so the lambda can capture it.
        String result = answer;
        scheduler.run(player, () -> entry.answer().accept(result));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the prompt on quit so its entry and callback are not kept after the player leaves.
        pending.remove(event.getPlayer().getUniqueId());
    }
}
