// Stand-in for the game server's API: which side supplies an interaction's data.
package com.hypixel.hytale.protocol;

public enum WaitForDataFrom {
    Server
}
