// Plain stand-in for the game options: the language.
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
}
