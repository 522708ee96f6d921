// Plain stand-in for the game's chat colours.
package net.minecraft;

public enum ChatFormatting {
    AQUA, WHITE, GRAY, GOLD, GREEN, YELLOW, RED, DARK_GREEN
}
