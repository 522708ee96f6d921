// Plain stand-in for the multiplayer screen: a direct connection to a server address.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/**
 * Unlike the game's multiplayer screen, which lists saved servers, this stub offers only a
 * direct-address field with Connect and Back buttons.
 */
public class JoinMultiplayerScreen extends Screen {
    private final Screen parent;
    private EditBox address;

    public JoinMultiplayerScreen(Screen parent) {
        super(Component.translatable("multiplayer.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        String prev = address != null ? address.getValue() : "";
        address = new EditBox(font, width / 2 - 100, height / 2 - 20, 200, 20,
                Component.translatable("addServer.enterIp"));
        address.setMaxLength(128);
        address.setValue(prev);
        addRenderableWidget(address);
        addRenderableWidget(Button.builder(Component.translatable("selectServer.select"), b -> {
            ServerAddress target = ServerAddress.parseString(address.getValue().trim());
            ConnectScreen.startConnecting(this, minecraft, target,
                    new ServerData("Minecraft Server", target.toString(), ServerData.Type.OTHER), false, null);
        }).bounds(width / 2 - 100, height / 2 + 4, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(width / 2 + 2, height / 2 + 4, 98, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
