// Stand-in for Forge 1.20.1's IModBusEvent marker (events fired on a mod's own bus).
package net.minecraftforge.fml.event;

public interface IModBusEvent {}
