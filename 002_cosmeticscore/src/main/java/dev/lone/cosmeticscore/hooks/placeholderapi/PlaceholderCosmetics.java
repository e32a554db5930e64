/*
 * PlaceholderAPI expansion under the identifier cosmetics that answers true or false about a
 * player's equipped cosmetics. onPlaceholderRequest looks up the player's cosmetics holder, then
 * matches the identifier against two prefixes and strips the prefix to get the argument.
 */
package dev.lone.cosmeticscore.hooks.placeholderapi;

import dev.lone.cosmeticscore.main.CosmeticsManager;
import dev.lone.cosmeticscore.main.CosmeticType2;
import dev.lone.cosmeticscore.shaded.org.jetbrains.annotations.NotNull;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public class PlaceholderCosmetics extends PlaceholderExpansion {

    @Override
    public boolean canRegister() {
        return true;
    }

    @NotNull
    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return "cosmetics";
    }

    @Override
    public String getRequiredPlugin() {
        return null;
    }

    @NotNull
    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player p, @NotNull String identifier) {
        // A null player yields an empty string; a player without a holder yields false for every
        // identifier, known or not.
        if (p == null) return "";

        var holder = CosmeticsManager.instance.getCosmetic(p);
        if (holder == null)
            return "false";

        // Must be tested before has_equipped, which is a prefix of it. Example:
        // has_equipped_category_hat gives argument hat, matched case-insensitively to the HAT
        // type; an unlisted category gives false.
        if (identifier.startsWith("has_equipped_category")) {
            var argument = getArgument(identifier, "has_equipped_category");

            if (argument.equalsIgnoreCase("BODY")) {
                return holder.countCosmetics(CosmeticType2.BODY_ITEM, CosmeticType2.BODY_ENTITY) > 0
                        ? "true"
                        : "false";
            } else if (argument.equalsIgnoreCase("HEAD")
                    || argument.equalsIgnoreCase("HAT")
                    || argument.equalsIgnoreCase("HELMET")) {
                return holder.countCosmetics(CosmeticType2.HAT) > 0
                        ? "true"
                        : "false";
            } else if (argument.equalsIgnoreCase("BALLOON")) {
                return holder.countCosmetics(CosmeticType2.BALLOON_ENTITY, CosmeticType2.MEG_BALLOON_ENTITY) > 0
                        ? "true"
                        : "false";
            }
            return "false";
        }

        if (identifier.startsWith("has_equipped")) {
            var result = holder.findCosmeticByName(getArgument(identifier, "has_equipped"));
            if (result != null)
                return "true";
            return "false";
        }
        // Null tells PlaceholderAPI the identifier is unknown, so the placeholder text is left
        // unreplaced.
        return null;
    }

    private String getArgument(@NotNull String identifier, String sub) {
        // Removes every occurrence of the prefix plus underscore; with no underscore after the
        // prefix the identifier comes back unchanged and matches nothing.
        return identifier.replace(sub + "_", "");
    }
}
