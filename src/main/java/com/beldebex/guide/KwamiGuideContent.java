/*
 * Holds the fixed text of an in-game guide: a title plus an array of fourteen page strings. Each
 * page begins with its heading line, then a blank line, then the body paragraphs. Nothing here
 * computes or renders anything. The class only exposes constants and cannot be instantiated, and
 * the pages are kept in array order.
 */
package com.beldebex.guide;

public final class KwamiGuideContent {
    /**
     * This repeats the heading line of the first page, but the two strings are separate literals,
     * so renaming the guide means editing both.
     */
    public static final String TITLE = "Kwami+ Guide";

    /**
     * Each entry is a Java text block, so the shared indentation is stripped and the lines start
     * at column zero. The blank lines inside are kept as paragraph breaks, and placing the closing
     * delimiter on its own line gives every page a trailing newline. Figures and keys stated in
     * the pages, such as 50% and 100% bonding, three carried Kwamis, the K key, 10 questions, a 20
     * minute wait and 1-3 Essence, are plain text here, so they must be edited by hand whenever
     * the matching behavior changes.
     */
    public static final String[] PAGES = {
            """
            Kwami+ Guide

            This guide explains the main Kwami+ systems: bonding, Kwagatamas, Miracle Boxes, carrying Kwamis, Ancient Kwagatamas, and Essence Wells.
            """,
            """
            Bonding

            Right-click a Kwami with Kwami Essence to increase bonding.

            0%: not bonded
            50%: friend
            100%: ally

            Commands:
            /kwamibond status <kwami>
            /kwamibond release <kwami>
            """,
            """
            Friend Perks

            At 50%, shift-right-click the Kwami to open behavior settings.

            Orbit Around You makes the Kwami circle around your body.

            No Clip lets that Kwami pass through blocks when enabled.
            """,
            """
            Ally Perks

            At 100%, the Kwami gives its own Kwagatama.

            If you drop that Kwami's Miraculous, the ally Kwami can pick it up and return it to your Curios slot.

            If you lose the Kwagatama, craft that Kwami's delicious food by surrounding its known favorite food with gold ingots, then feed it to the allied Kwami for another Kwagatama.
            """,
            """
            Kwagatamas

            Right-click a Kwagatama to open its menu.

            Return to Box sends the Kwami to take the Miraculous back to your Miracle Box.

            Return to Player calls the Kwami and Miraculous back to you.
            """,
            """
            Sending

            Send to Player lets your Kwami deliver the Miraculous to another online player in the same dimension.

            The receiving player can transform and put the Miraculous away, but cannot bond with that Kwami unless the owner releases it.
            """,
            """
            Stolen Miraculous

            If another player has your bonded Miraculous, it is marked stolen.

            You cannot pull it off that player. A force field blocks the Kwami.

            If they drop it, your Kwami can recover it.
            """,
            """
            Miracle Boxes

            Place a Miracle Box to make it yours.

            Kwamis inside can come out, explore nearby, eat from chests, and return to the box.

            They use their own matching box slots when a slot exists.
            """,
            """
            Carrying Kwamis

            Shift-left-click a bonded Kwami to place it on your left shoulder, head, or right shoulder.

            You can carry up to three.

            Shift-left-click again to remove it.
            """,
            """
            Freeze Key

            Press K to freeze a nearby Kwami while you have its matching Miraculous.

            A frozen Kwami falls to the ground and stays still.

            Press K again to unfreeze it.
            """,
            """
            Picked Up Kwamis

            Some Kwamis can be carried as inventory items.

            If left in a chest, they escape.

            If their Miraculous is not on you, they may leave your inventory and fly back toward the holder or box.
            """,
            """
            Ancient Kwagatamas

            To earn one, right-click an allied Kwami with its regular Kwagatama and start the Kwami Test.

            Answer all 10 questions correctly. A wrong answer ends the test and starts a 20 minute wait.

            Right-click an Ancient Kwagatama on its matching Kwami to control that Kwami.

            Press E for the Kwami inventory and Break Bond button.

            The Kwami can hold one stack.
            """,
            """
            Essence Wells

            Kwami Essence is found in Kwami Essence Wells.

            Wells generate in different biome styles and contain 1-3 Essence near the bottom.
            """,
            """
            Useful Notes

            Transforming is handled by Nastia's Miracle Stones.

            Kwami+ tries to avoid blocking transformation. If a Kwami is hungry, feed it before putting the Miraculous away or transforming again.
            """
    };

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private KwamiGuideContent() {
    }
}
