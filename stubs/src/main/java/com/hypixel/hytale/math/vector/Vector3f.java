// Stand-in for the game server's API: a rotation.
package com.hypixel.hytale.math.vector;

public record Vector3f(float x, float y, float z) {
}
