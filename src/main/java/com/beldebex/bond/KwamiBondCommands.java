/*
 * Registers the server commands for inspecting and releasing a player's kwami bonds, stopping
 * haywire kwamis and opening the guide. The bond branch is mounted both as /kwamibond and as
 * /kwami bond, and the haywire stop as /kwamihaywire and /kwami haywire. Status and release read
 * the player's KwamiBond capability after turning the typed name into a base kwami type through an
 * alias table. Release also frees the cross-player ownership record and syncs the changed bonds to
 * the client. Each handler returns 0 on failure and a positive count on success, as Brigadier
 * expects.
 */
package com.beldebex.bond;

import com.beldebex.box.MiracleBoxKwamiEvents;
import com.beldebex.haywire.KwamiHaywireEvents;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class KwamiBondCommands {
    /**
     * Declared above KWAMI_ALIASES because createKwamiAliases reads it while building
     * ResourceLocations.
     */
    private static final String KWAMI_NAMESPACE = "nastyas_miracle_stones_mod";
    /**
     * Lowercase spellings and nicknames mapped to base kwami types, checked before any id parsing.
     */
    private static final Map<String, ResourceLocation> KWAMI_ALIASES = createKwamiAliases();
    /**
     * Tab-completion hints only; the argument still accepts any single word, which parseKwamiName
     * then checks.
     */
    private static final String[] SUGGESTED_KWAMIS = new String[]{
            "tikki", "plagg", "nooroo", "duusu", "trixx", "pollen", "wayzz", "luuna", "mei_shi", "croaak", "sass"
    };

    private KwamiBondCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(buildBondRoot(Commands.m_82127_("kwamibond")));
        // Brigadier merges literal nodes with the same name, so the bond, haywire and guide branches
        // all end up under one /kwami node.
        dispatcher.register(Commands.m_82127_("kwami").then(buildBondRoot(Commands.m_82127_("bond"))));
        dispatcher.register(buildHaywireRoot(Commands.m_82127_("kwamihaywire")));
        dispatcher.register(Commands.m_82127_("kwami").then(buildHaywireRoot(Commands.m_82127_("haywire"))));
        // Opening the guide needs a player source; the command always reports success once the
        // guide request is sent.
        dispatcher.register(Commands.m_82127_("kwami").then(Commands.m_82127_("guide").executes(context -> {
            KwamiBondNetwork.openGuide(context.getSource().m_81375_());
            return 1;
        })));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildBondRoot(LiteralArgumentBuilder<CommandSourceStack> root) {
        return root
                .then(Commands.m_82127_("status")
                        .then(kwamiArgument()
                                .executes(context -> showStatus(context.getSource(), StringArgumentType.getString(context, "kwami")))))
                .then(Commands.m_82127_("release")
                        .then(kwamiArgument()
                                .executes(context -> releaseBond(context.getSource(), StringArgumentType.getString(context, "kwami")))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildHaywireRoot(LiteralArgumentBuilder<CommandSourceStack> root) {
        return root
                .then(Commands.m_82127_("stop")
                        .executes(context -> stopHaywire(context.getSource())));
    }

    /**
     * A single unquoted word, so spaces end the argument; multi-word names use aliases such as
     * "mei_shi" or "meishi".
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> kwamiArgument() {
        return Commands.m_82129_("kwami", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.m_82967_(SUGGESTED_KWAMIS, builder));
    }

    /**
     * The checks run in order: name resolution, then whether another player holds this kwami's
     * bond, then this player's own bonds. Only the first failing check is reported.
     */
    private static int showStatus(CommandSourceStack source, String kwamiName) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        Optional<KwamiBond> bond = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve();
        ResourceLocation kwamiType = parseKwamiName(kwamiName);
        if (kwamiType == null) {
            source.m_81352_(Component.m_237110_("commands.kwami_plus.kwamibond.unknown_kwami", kwamiName));
            return 0;
        }

        // Another player already owns the bond with this kwami
        Optional<KwamiBondOwnership.Owner> blockingOwner = MiracleBoxKwamiEvents.findBlockingBondOwner(player, kwamiType, null);
        // Reported before the own-bond check, so this message appears even for a player with no
        // bonds at all.
        if (blockingOwner.isPresent()) {
            source.m_81352_(Component.m_237110_("commands.kwami_plus.kwamibond.status.stolen",
                    getDisplayName(kwamiType),
                    blockingOwner.get().ownerName()
            ));
            return 0;
        }

        // An absent capability and an empty bond set give the same "none" message.
        if (bond.isEmpty() || !bond.get().hasBond()) {
            source.m_81352_(Component.m_237115_("commands.kwami_plus.kwamibond.status.none"));
            return 0;
        }

        Optional<KwamiBond.Entry> entry = bond.get().getBond(kwamiType);
        if (entry.isEmpty()) {
            source.m_81352_(Component.m_237110_("commands.kwami_plus.kwamibond.status.missing",
                    getDisplayName(kwamiType)
            ));
            return 0;
        }

        // Shows the stored display name, percent and relationship label, so a 60% bond reads as
        // Friend.
        source.m_288197_(() -> Component.m_237110_("commands.kwami_plus.kwamibond.status",
                entry.get().displayName(),
                entry.get().percent(),
                KwamiBond.getRelationshipLabel(entry.get().percent())
        ), false);
        return 1;
    }

    /**
     * Unlike status, this does not check for another owner; it works only from this player's own
     * entries.
     */
    private static int releaseBond(CommandSourceStack source, String kwamiName) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        Optional<KwamiBond> bond = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve();
        ResourceLocation kwamiType = parseKwamiName(kwamiName);
        if (kwamiType == null) {
            source.m_81352_(Component.m_237110_("commands.kwami_plus.kwamibond.unknown_kwami", kwamiName));
            return 0;
        }

        if (bond.isEmpty() || !bond.get().hasBond()) {
            source.m_81352_(Component.m_237115_("commands.kwami_plus.kwamibond.release.none"));
            return 0;
        }

        Optional<KwamiBond.Entry> entry = bond.get().getBond(kwamiType);
        if (entry.isEmpty()) {
            source.m_81352_(Component.m_237110_("commands.kwami_plus.kwamibond.release.missing",
                    getDisplayName(kwamiType)
            ));
            return 0;
        }

        // Read before clearBond removes the entry, because the success message needs the name
        // afterwards.
        String releasedKwamiName = entry.get().displayName();
        // The local bond is cleared first, then the shared ownership record is freed, and the
        // client is synced last so it sees the final state.
        bond.get().clearBond(kwamiType);
        MiracleBoxKwamiEvents.releaseBondOwnership(player, kwamiType);
        KwamiBondNetwork.syncTo(player, bond.get());
        source.m_288197_(() -> Component.m_237110_("commands.kwami_plus.kwamibond.release", releasedKwamiName), false);
        return 1;
    }

    private static int stopHaywire(CommandSourceStack source) {
        // Returns how many haywire kwamis were stopped across the server, and that count is also
        // the command result.
        int stopped = KwamiHaywireEvents.stopAll(source.m_81377_());
        if (stopped <= 0) {
            source.m_81352_(Component.m_237115_("commands.kwami_plus.kwamihaywire.stop.none"));
            return 0;
        }

        source.m_288197_(() -> Component.m_237110_("commands.kwami_plus.kwamihaywire.stop", stopped), true);
        return stopped;
    }

    /**
     * Lowercases the input and turns hyphens into underscores, so "Mei-Shi" becomes "mei_shi" and
     * hits the alias table. Otherwise the text must parse as an id in the mod namespace, which is
     * then normalized to its base type. Anything else yields null.
     */
    private static ResourceLocation parseKwamiName(String name) {
        String normalizedName = name.toLowerCase().replace('-', '_');
        ResourceLocation alias = KWAMI_ALIASES.get(normalizedName);
        if (alias != null) {
            return alias;
        }

        // A null parse means the text is not a valid resource id.
        ResourceLocation parsed = ResourceLocation.m_135820_(normalizedName);
        if (parsed == null) {
            return null;
        }
        if (parsed.m_135827_().equals(KWAMI_NAMESPACE)) {
            return KwamiBond.normalizeKwamiType(parsed);
        }

        return null;
    }

    /**
     * Matches on the path only, so any namespace with a known base path gets the pretty name, and
     * other types fall back to their full id.
     */
    private static String getDisplayName(ResourceLocation kwamiType) {
        return switch (kwamiType.m_135815_()) {
            case "tikki" -> "Tikki";
            case "plagg" -> "Plagg";
            case "nooroo" -> "Nooroo";
            case "duusu" -> "Duusu";
            case "trixx" -> "Trixx";
            case "pollen" -> "Pollen";
            case "wayzz" -> "Wayzz";
            case "luuna" -> "Luuna";
            case "mei_shi" -> "Mei Shi";
            case "croaak" -> "Croaak";
            case "sass" -> "Sass";
            default -> kwamiType.toString();
        };
    }

    /**
     * Built once at class load. Every spelling, canonical names included, points to its base type
     * in the mod namespace.
     */
    private static Map<String, ResourceLocation> createKwamiAliases() {
        Map<String, ResourceLocation> aliases = new LinkedHashMap<>();
        addAlias(aliases, "tikki", "tikki", "tiki", "tikky");
        addAlias(aliases, "plagg", "plagg");
        addAlias(aliases, "nooroo", "nooroo", "nuru");
        addAlias(aliases, "duusu", "duusu", "dusu", "dusuu");
        addAlias(aliases, "trixx", "trixx", "trix");
        addAlias(aliases, "pollen", "pollen");
        addAlias(aliases, "wayzz", "wayzz", "ways");
        addAlias(aliases, "luuna", "luuna", "luna");
        addAlias(aliases, "mei_shi", "mei_shi", "meishi", "mei");
        addAlias(aliases, "croaak", "croaak", "croak");
        addAlias(aliases, "sass", "sass", "sas", "snake");
        return aliases;
    }

    /**
     * Later puts replace earlier ones, so a spelling repeated across kwamis would keep only the
     * last mapping.
     */
    private static void addAlias(Map<String, ResourceLocation> aliases, String canonicalName, String... names) {
        ResourceLocation kwamiType = new ResourceLocation(KWAMI_NAMESPACE, canonicalName);
        for (String name : names) {
            aliases.put(name, kwamiType);
        }
    }
}
