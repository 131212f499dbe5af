// Stand-in for the game server's API: a player's movement settings, sent to the client as a packet.
package com.hypixel.hytale.protocol;

public class MovementSettings {

    public boolean canFly = false;
    public float horizontalFlySpeed = 5.0f;
    public float verticalFlySpeed = 5.0f;
    public float baseSpeed = 5.0f;
    public float maxSpeedMultiplier = 1.0f;
    public float forwardRunSpeedMultiplier = 1.0f;
    public float forwardSprintSpeedMultiplier = 1.0f;

    @Override
    public String toString() {
        return "MovementSettings[canFly=" + canFly + ", horizontalFlySpeed=" + horizontalFlySpeed
                + ", verticalFlySpeed=" + verticalFlySpeed + ", baseSpeed=" + baseSpeed
                + ", maxSpeedMultiplier=" + maxSpeedMultiplier + ", forwardRunSpeedMultiplier="
                + forwardRunSpeedMultiplier + ", forwardSprintSpeedMultiplier=" + forwardSprintSpeedMultiplier + "]";
    }
}
