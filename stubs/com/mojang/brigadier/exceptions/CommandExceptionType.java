// Stand-in for Brigadier's CommandExceptionType (small working replacement).
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {}
