/* Stand-in for Minecraft (net.minecraft.client), which cannot be had here: the camera's three views. */
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public boolean m_90612_() { return this == FIRST_PERSON; }
}
