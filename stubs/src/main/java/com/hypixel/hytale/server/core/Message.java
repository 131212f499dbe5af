// Stand-in for the game server's API: a chat message.
package com.hypixel.hytale.server.core;

import java.awt.Color;

public record Message(String text, Color color, boolean bold) {

    public static Message raw(String text) {
        return new Message(text, Color.WHITE, false);
    }

    public Message color(Color color) {
        return new Message(text, color, bold);
    }

    public Message bold(boolean bold) {
        return new Message(text, color, bold);
    }
}
