/*
 * Tracks a player's bond with each kwami type as an entry holding a 0–100 percent, the last known
 * kwami entity id and name, and no-clip and follow flags. Every read and write first maps variant
 * kwami types onto their base type, so sad, cosmo or revealed forms share one entry. Bond
 * progress, direct sets, entity updates and settings changes each replace the stored immutable
 * Entry rather than changing it. save writes the entries as a list, and load reads that list back
 * or, if it is absent, converts the older single-bond layout.
 */
package com.beldebex.bond;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class KwamiBond {
    public static final int MAX_BOND_PERCENT = 100;
    /**
     * Percent at or above which a kwami counts as a friend and its settings may be changed.
     */
    public static final int FRIEND_THRESHOLD = 50;
    /**
     * Equals MAX_BOND_PERCENT, so only a fully maxed bond reaches ally.
     */
    public static final int ALLY_THRESHOLD = 100;

    /**
     * Keyed by the normalized kwami type. LinkedHashMap keeps first-insertion order for getBonds
     * and save, and re-putting an existing key keeps its place.
     */
    private final Map<ResourceLocation, Entry> bonds = new LinkedHashMap<>();

    /**
     * True as soon as any entry exists, whatever its percent; the typed overload below asks for a
     * positive percent instead.
     */
    public boolean hasBond() {
        return !bonds.isEmpty();
    }

    public boolean hasBond(ResourceLocation kwamiType) {
        return getBondPercent(kwamiType) > 0;
    }

    /**
     * A live view of the map's values, so later changes to the bonds show through it.
     */
    public Collection<Entry> getBonds() {
        return bonds.values();
    }

    public Optional<Entry> getBond(ResourceLocation kwamiType) {
        return Optional.ofNullable(bonds.get(normalizeKwamiType(kwamiType)));
    }

    public int getBondPercent(ResourceLocation kwamiType) {
        return getBond(kwamiType).map(Entry::percent).orElse(0);
    }

    /**
     * Falls back to the normalized id string when there is no entry or when the stored name is
     * null or blank.
     */
    public String getBondName(ResourceLocation kwamiType) {
        return getBond(kwamiType)
                .map(Entry::displayName)
                .filter(name -> !name.isBlank())
                .orElseGet(() -> normalizeKwamiType(kwamiType).toString());
    }

    public boolean isFriend(ResourceLocation kwamiType) {
        return getBondPercent(kwamiType) >= FRIEND_THRESHOLD;
    }

    /**
     * Creates or replaces the entry for the normalized type and takes the given entity id and
     * name. It returns the before and after percents so callers can spot threshold crossings
     * through BondChange.
     */
    public BondChange addBondProgress(ResourceLocation kwamiType, UUID entityId, String name, int amount) {
        ResourceLocation normalizedType = normalizeKwamiType(kwamiType);
        Entry oldEntry = bonds.get(normalizedType);
        int oldPercent = oldEntry == null ? 0 : oldEntry.percent();
        // Only the upper end is capped. For example, 90 + 30 stores 100 and returns BondChange(90,
        // 100), which counts as becoming an ally.
        int newPercent = Math.min(MAX_BOND_PERCENT, oldPercent + amount);
        // A new entry starts with no-clip on and follow off, while an existing entry keeps both of
        // its flags.
        boolean noClipEnabled = oldEntry == null ? true : oldEntry.noClipEnabled();
        boolean followEnabled = oldEntry != null && oldEntry.followEnabled();
        Entry newEntry = new Entry(normalizedType, entityId, name, newPercent, noClipEnabled, followEnabled);
        bonds.put(normalizedType, newEntry);
        return new BondChange(oldPercent, newPercent);
    }

    /**
     * Clamps the percent to 0–100, and a result of 0 deletes the entry, so for example -5 removes
     * the bond and 150 stores 100.
     */
    public void setBond(ResourceLocation kwamiType, UUID entityId, String name, int percent) {
        ResourceLocation normalizedType = normalizeKwamiType(kwamiType);
        int clampedPercent = Math.min(Math.max(percent, 0), MAX_BOND_PERCENT);
        if (clampedPercent <= 0) {
            bonds.remove(normalizedType);
            return;
        }

        // The flags always reset to no-clip on and follow off, which is why loadEntry writes the
        // saved flags back afterwards.
        bonds.put(normalizedType, new Entry(normalizedType, entityId, name, clampedPercent, true, false));
    }

    /**
     * Only refreshes the entity id and name of an existing bond, keeping percent and flags. Calls
     * for unbonded types are ignored.
     */
    public void updateKnownKwamiEntity(ResourceLocation kwamiType, UUID entityId, String name) {
        ResourceLocation normalizedType = normalizeKwamiType(kwamiType);
        Entry oldEntry = bonds.get(normalizedType);
        if (oldEntry == null) {
            return;
        }

        bonds.put(normalizedType, new Entry(normalizedType, entityId, name, oldEntry.percent(), oldEntry.noClipEnabled(), oldEntry.followEnabled()));
    }

    public void updateSettings(ResourceLocation kwamiType, boolean noClipEnabled, boolean followEnabled) {
        ResourceLocation normalizedType = normalizeKwamiType(kwamiType);
        Entry oldEntry = bonds.get(normalizedType);
        // Settings can only be changed once the kwami is a friend
        if (oldEntry == null || oldEntry.percent() < FRIEND_THRESHOLD) {
            return;
        }

        // Only the two flags change; the entity id, name and percent carry over.
        bonds.put(normalizedType, new Entry(
                normalizedType,
                oldEntry.entityId(),
                oldEntry.displayName(),
                oldEntry.percent(),
                noClipEnabled,
                followEnabled
        ));
    }

    public void clearBond(ResourceLocation kwamiType) {
        bonds.remove(normalizeKwamiType(kwamiType));
    }

    public void clear() {
        bonds.clear();
    }

    /**
     * Replaces this bond set with the other's entries. Sharing the Entry records is fine because
     * records cannot be modified, and their keys are already normalized.
     */
    public void copyFrom(KwamiBond other) {
        bonds.clear();
        for (Entry entry : other.bonds.values()) {
            bonds.put(entry.kwamiType(), entry);
        }
    }

    /**
     * Writes one compound per entry under "Bonds" in map order. The entity id is written only when
     * it is known, which load mirrors by reading it only when present.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag entries = new ListTag();
        for (Entry entry : bonds.values()) {
            // Entries at 0 or below are left out, so they are gone after the next save and load.
            if (entry.percent() <= 0) {
                continue;
            }

            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128359_("KwamiType", entry.kwamiType().toString());
            if (entry.entityId() != null) {
                entryTag.m_128362_("KwamiEntityId", entry.entityId());
            }
            entryTag.m_128359_("KwamiName", entry.displayName());
            entryTag.m_128405_("BondPercent", entry.percent());
            entryTag.m_128379_("NoClipEnabled", entry.noClipEnabled());
            entryTag.m_128379_("FollowEnabled", entry.followEnabled());
            entries.add(entryTag);
        }
        tag.m_128365_("Bonds", entries);
        return tag;
    }

    /**
     * Always starts from an empty map. The new list layout wins when present, and the legacy
     * fields are read only when it is absent.
     */
    public void load(CompoundTag tag) {
        bonds.clear();
        // 9 = list tag, 10 = compound tag
        if (tag.m_128425_("Bonds", 9)) {
            ListTag entries = tag.m_128437_("Bonds", 10);
            for (int i = 0; i < entries.size(); i++) {
                loadEntry(entries.m_128728_(i));
            }
            // Returning here keeps legacy fields from being merged on top of list data.
            return;
        }

        loadLegacySingleBond(tag);
    }

    // Maps variant kwami types (sad, cosmo, revealed, ...) onto their base kwami
    public static ResourceLocation normalizeKwamiType(ResourceLocation kwamiType) {
        // Types outside the mod's own namespace are returned unchanged.
        if (!"nastyas_miracle_stones_mod".equals(kwamiType.m_135827_())) {
            return kwamiType;
        }

        // For example, path "cosmo_tikki" or "revealed_tikki" in the mod namespace becomes "tikki"
        // in that namespace, while unlisted paths stay as they are.
        return switch (kwamiType.m_135815_()) {
            case "tikki_sad", "cosmo_tikki", "cosmo_tikky", "revealed_tikki" ->
                    new ResourceLocation(kwamiType.m_135827_(), "tikki");
            case "plagg_sad", "astro_plagg", "revealed_plagg" ->
                    new ResourceLocation(kwamiType.m_135827_(), "plagg");
            case "nooroo_sad", "cosmo_nooroo", "revealed_nooroo" ->
                    new ResourceLocation(kwamiType.m_135827_(), "nooroo");
            case "duusu_sad", "cosmo_duusu", "revealed_duusu" ->
                    new ResourceLocation(kwamiType.m_135827_(), "duusu");
            case "sad_pollen", "cosmo_pollen", "revealed_pollen" ->
                    new ResourceLocation(kwamiType.m_135827_(), "pollen");
            case "sad_trixx", "uni_trixx", "revealed_trixx" ->
                    new ResourceLocation(kwamiType.m_135827_(), "trixx");
            case "wayzz_sad", "gala_wayzz", "revealed_wayzz" ->
                    new ResourceLocation(kwamiType.m_135827_(), "wayzz");
            case "luuna_sad" -> new ResourceLocation(kwamiType.m_135827_(), "luuna");
            case "sad_mei_shi" -> new ResourceLocation(kwamiType.m_135827_(), "mei_shi");
            case "croaak_sad" -> new ResourceLocation(kwamiType.m_135827_(), "croaak");
            case "sass_sad" -> new ResourceLocation(kwamiType.m_135827_(), "sass");
            default -> kwamiType;
        };
    }

    /**
     * Maps a percent to a label: 0 or below is Not Bonded, 1–49 is Warming Up, 50–99 is Friend,
     * and 100 or more is Ally.
     */
    public static String getRelationshipLabel(int percent) {
        if (percent <= 0) {
            return "Not Bonded";
        }
        if (percent < FRIEND_THRESHOLD) {
            return "Warming Up";
        }
        if (percent < ALLY_THRESHOLD) {
            return "Friend";
        }
        return "Ally";
    }

    // Older saves stored a single bond with a 1-5 level instead of a percent list
    private void loadLegacySingleBond(CompoundTag tag) {
        // Nothing is loaded unless the old HasBond flag is set and a KwamiType entry of the
        // checked tag type exists.
        if (!tag.m_128471_("HasBond") || !tag.m_128425_("KwamiType", 8)) {
            return;
        }

        ResourceLocation loadedType = ResourceLocation.m_135820_(tag.m_128461_("KwamiType"));
        if (loadedType == null) {
            return;
        }

        // The old level is clamped to 1–5 and scaled by 20, so a missing level of 0 becomes 20%
        // and level 3 becomes 60%, a friend.
        int legacyLevel = Math.min(Math.max(tag.m_128451_("BondLevel"), 1), 5);
        int percent = Math.min(MAX_BOND_PERCENT, legacyLevel * 20);
        UUID entityId = tag.m_128403_("KwamiEntityId") ? tag.m_128342_("KwamiEntityId") : null;
        // Goes through setBond so the type is normalized, which also gives the default no-clip on
        // and follow off flags.
        setBond(loadedType, entityId, tag.m_128461_("KwamiName"), percent);
    }

    /**
     * Reads one list element and skips elements whose KwamiType is missing or cannot be parsed.
     */
    private void loadEntry(CompoundTag tag) {
        if (!tag.m_128425_("KwamiType", 8)) {
            return;
        }

        ResourceLocation loadedType = ResourceLocation.m_135820_(tag.m_128461_("KwamiType"));
        if (loadedType == null) {
            return;
        }

        UUID entityId = tag.m_128403_("KwamiEntityId") ? tag.m_128342_("KwamiEntityId") : null;
        // setBond normalizes and clamps, so a stored BondPercent of 0 or less leaves no entry and
        // the flag pass below is skipped.
        setBond(loadedType, entityId, tag.m_128461_("KwamiName"), tag.m_128451_("BondPercent"));
        Entry loadedEntry = bonds.get(normalizeKwamiType(loadedType));
        if (loadedEntry != null) {
            // Puts back the saved flags that setBond reset. When NoClipEnabled is absent (by the
            // checked tag type), no-clip defaults to on to match new bonds.
            bonds.put(loadedEntry.kwamiType(), new Entry(
                    loadedEntry.kwamiType(),
                    loadedEntry.entityId(),
                    loadedEntry.displayName(),
                    loadedEntry.percent(),
                    !tag.m_128425_("NoClipEnabled", 1) || tag.m_128471_("NoClipEnabled"),
                    tag.m_128471_("FollowEnabled")
            ));
        }
    }

    /**
     * One immutable bond record. entityId may be null when no kwami entity is known, and kwamiType
     * is always the normalized key.
     */
    public record Entry(ResourceLocation kwamiType, UUID entityId, String displayName, int percent, boolean noClipEnabled, boolean followEnabled) {
    }

    /**
     * Percents before and after a progress change. For example, 45→60 became a friend but not an
     * ally, and 60→70 crossed nothing.
     */
    public record BondChange(int oldPercent, int newPercent) {
        public boolean becameFriend() {
            return oldPercent < FRIEND_THRESHOLD && newPercent >= FRIEND_THRESHOLD;
        }

        public boolean becameAlly() {
            return oldPercent < ALLY_THRESHOLD && newPercent >= ALLY_THRESHOLD;
        }
    }
}
