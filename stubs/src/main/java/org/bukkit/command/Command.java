// Stand-in for the server API (Bukkit).
package org.bukkit.command;

import java.util.List;

/** A command: its name, usage text and aliases. */
public abstract class Command {

    private final String name;
    private final String usage;
    private final List<String> aliases;

    protected Command(String name, String usage, List<String> aliases) {
        this.name = name;
        this.usage = usage;
        this.aliases = List.copyOf(aliases);
    }

    public String getName() {
        return name;
    }

    /** The usage text, "&lt;command&gt;" standing for the label; null when none. */
    public String getUsage() {
        // Null stays null in this stub, while Bukkit's Command replaces a null usage with "/"
        // followed by the name.
        return usage;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
