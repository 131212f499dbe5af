// Stand-in for the game server's API: whoever runs a command.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

public interface CommandSender {

    void sendMessage(Message message);
}
