/*
 * Contract for a module's staff subcommand: execute() runs it and complete() suggests values for
 * the same arguments.
 */
package dev.zenvitro.command;

import java.util.List;

import org.bukkit.command.CommandSender;

/** A module's staff words under /dyma; the arguments come without the module word. */
public interface AdminSubcommand {

    void execute(CommandSender sender, String[] args);

    List<String> complete(CommandSender sender, String[] args);
}
