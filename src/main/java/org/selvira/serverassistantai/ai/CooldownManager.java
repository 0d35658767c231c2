/*
 * Tracks the start time of each player's last request by UUID and reports how many whole seconds
 * of a cooldown remain; entries live only in memory.
 */
package org.selvira.serverassistantai.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CooldownManager {

    private final Map<UUID, Long> cooldowns = new HashMap<>();

    public long getRemaining(UUID playerId, long cooldownSeconds) {
        Long lastRequest = cooldowns.get(playerId);
        if (lastRequest == null) {
            return 0L;
        }

        long cooldownMilliseconds = cooldownSeconds * 1000L;
        long elapsed = System.currentTimeMillis() - lastRequest;
        long remaining = cooldownMilliseconds - elapsed;
        if (remaining <= 0L) {
            cooldowns.remove(playerId);
            return 0L;
        }

        // Rounds up, so 2001 ms left reports 3 seconds and a blocked player never sees 0.
        return (remaining + 999L) / 1000L;
    }

    public void start(UUID playerId) {
        cooldowns.put(playerId, System.currentTimeMillis());
    }

    public void remove(UUID playerId) {
        cooldowns.remove(playerId);
    }

    public void clear() {
        cooldowns.clear();
    }
}
