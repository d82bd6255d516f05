// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** The few vanilla commands a console user of the host needs; a plug-in command of the same name wins. */
final class BuiltinCommands {
    private BuiltinCommands() {
    }

    private static final class Builtin extends Command {
        private final BiConsumer<CommandSender, String[]> action;

        Builtin(String name, String usage, BiConsumer<CommandSender, String[]> action) {
            super(name, "", usage, new ArrayList<>());
            this.action = action;
            if (!name.equals("help") && !name.equals("list")) {
                setPermission("minecraft.command." + name);
            }
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            if (!testPermission(sender)) {
                return true;
            }
            try {
                action.accept(sender, args);
            } catch (IllegalArgumentException ex) {
                sender.sendMessage(ChatColor.RED + ex.getMessage());
            }
            return true;
        }
    }

    static void register(HostServer server) {
        server.registerBuiltin(new Builtin("op", "/op <player>", (sender, args) -> {
            String name = arg(args, 0, "/op <player>");
            UUID id = server.uuidFor(name);
            PlayerRecord record = server.record(name);
            server.setOp(id, record == null ? name : record.name, true);
            sender.sendMessage("Made " + name + " a server operator");
        }));
        server.registerBuiltin(new Builtin("deop", "/deop <player>", (sender, args) -> {
            String name = arg(args, 0, "/deop <player>");
            server.setOp(server.uuidFor(name), name, false);
            sender.sendMessage("Made " + name + " no longer a server operator");
        }));
        server.registerBuiltin(new Builtin("list", "/list", (sender, args) -> {
            List<String> names = server.onlinePlayers().stream().map(Player::getName).toList();
            sender.sendMessage("There are " + names.size() + " of a max of " + server.getMaxPlayers() + " players online: "
                + String.join(", ", names));
        }));
        server.registerBuiltin(new Builtin("kick", "/kick <player> [reason]", (sender, args) -> {
            HostPlayer target = online(server, arg(args, 0, "/kick <player> [reason]"));
            String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Kicked by an operator";
            server.kick(target, reason);
            sender.sendMessage("Kicked " + target.getName() + ": " + reason);
        }));
        // Words after the weather kind are ignored here. Vanilla /weather takes an optional
        // duration and applies it.
        server.registerBuiltin(new Builtin("weather", "/weather <clear|rain|thunder>", (sender, args) -> {
            String kind = arg(args, 0, "/weather <clear|rain|thunder>").toLowerCase(Locale.ROOT);
            switch (kind) {
                case "clear" -> server.setWeather(false, false);
                case "rain" -> server.setWeather(true, false);
                case "thunder" -> server.setWeather(true, true);
                default -> throw new IllegalArgumentException("Usage: /weather <clear|rain|thunder>");
            }
            sender.sendMessage("Set the weather to " + kind);
        }));
        server.registerBuiltin(new Builtin("gamemode", "/gamemode <mode> [player]", (sender, args) -> {
            GameMode mode;
            try {
                mode = GameMode.valueOf(arg(args, 0, "/gamemode <mode> [player]").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("Unknown game mode: " + args[0]);
            }
            HostPlayer target = args.length > 1 ? online(server, args[1])
                : sender instanceof HostPlayer self ? self : online(server, arg(args, 1, "/gamemode <mode> <player>"));
            if (server.changeGameMode(target, mode)) {
                sender.sendMessage("Set " + target.getName() + "'s game mode to " + mode.name().toLowerCase(Locale.ROOT));
            }
        }));
        // This stub needs exactly a player and three plain numbers. Vanilla /tp also accepts
        // coordinates alone, which teleport the sender, and relative coordinates written with ~.
        // Here a ~ coordinate gives "Invalid position", and three arguments give the usage
        // message.
        server.registerBuiltin(new Builtin("tp", "/tp <player> <x> <y> <z>", (sender, args) -> {
            if (args.length != 4) {
                throw new IllegalArgumentException("Usage: /tp <player> <x> <y> <z>");
            }
            HostPlayer target = online(server, args[0]);
            try {
                target.setLocation(new Location(target.getWorld(), Double.parseDouble(args[1]), Double.parseDouble(args[2]),
                    Double.parseDouble(args[3])));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid position");
            }
            sender.sendMessage("Teleported " + target.getName() + " to " + args[1] + ", " + args[2] + ", " + args[3]);
        }));
        server.registerBuiltin(new Builtin("save-all", "/save-all", (sender, args) -> {
            sender.sendMessage("Saving the game (this may take a moment!)");
            server.save();
            sender.sendMessage("Saved the game");
        }));
        server.registerBuiltin(new Builtin("help", "/help", (sender, args) -> {
            java.util.TreeSet<String> labels = new java.util.TreeSet<>();
            server.commandMap().forEach((label, command) -> {
                if (!label.contains(":") && command.testPermissionSilent(sender)) {
                    labels.add(command.getUsage().isEmpty() ? "/" + label : command.getUsage().replace("<command>", label));
                }
            });
            labels.forEach(sender::sendMessage);
            if (sender instanceof org.bukkit.command.ConsoleCommandSender) {
                sender.sendMessage("Host lines: join <name>, quit <name>, chat <name> <text>, die <name> [killer], "
                    + "as <name> <command line>, locale <name> <locale>, stop");
            }
        }));
        server.registerBuiltin(new Builtin("say", "/say <message>", (sender, args) ->
            server.broadcast("[" + sender.getName().replace("CONSOLE", "Server") + "] " + String.join(" ", args))));
    }

    private static String arg(String[] args, int index, String usage) {
        if (args.length <= index) {
            throw new IllegalArgumentException("Usage: " + usage);
        }
        return args[index];
    }

    private static HostPlayer online(HostServer server, String name) {
        HostPlayer player = server.onlinePlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("No player was found");
        }
        return player;
    }
}
